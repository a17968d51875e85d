/*
 * Holds the mixed query mode switch, bound from the mybatis-plus.encrypt configuration prefix and
 * rebuilt through Spring Cloud's refresh scope when configuration is refreshed.
 */
package com.github.evtalix.mybatisplus.encrypt.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.context.config.annotation.RefreshScope;

@RefreshScope
@ConfigurationProperties(prefix = "mybatis-plus.encrypt")
public class EncryptConfigProperties {
    /**
     * Being a primitive, it reads false when the property is not set.
     */
    private boolean mixedQueryMode;

    public boolean isMixedQueryMode() {
        return mixedQueryMode;
    }

    public void setMixedQueryMode(boolean mixedQueryMode) {
        this.mixedQueryMode = mixedQueryMode;
    }
}
