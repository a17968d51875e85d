/*
 * Decrypts sensitive fields in query results after MyBatis has mapped them to objects. For each
 * result object it looks up the class's sensitive fields and decrypts each non-blank value through
 * the inherited convert, which handles whole values and JSON paths. The plaintext is then written
 * back into the same object. Failures are caught per field, so values that cannot be decrypted,
 * such as plaintext rows, come back as stored.
 */
package com.github.evtalix.mybatisplus.encrypt.plugin;

import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.github.evtalix.mybatisplus.encrypt.Encrypt;
import com.github.evtalix.mybatisplus.encrypt.model.SensitiveField;
import com.github.evtalix.mybatisplus.encrypt.properties.EncryptConfigProperties;
import com.github.evtalix.mybatisplus.encrypt.util.ReflectionUtils;

import java.sql.Statement;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;

/**
 * @Description 结果解密
 */
@Slf4j
@Intercepts({
        // Runs after the query, on the objects mapped from the result set.
        @Signature(type = ResultSetHandler.class, method = "handleResultSets", args = {Statement.class})
})
public class DecryptInterceptor extends AbstractInterceptor {

    public DecryptInterceptor(Encrypt encrypt, EncryptConfigProperties encryptConfigProperties) {
        super(encrypt, encryptConfigProperties);
    }

    @Override
    public Object intercept(Invocation invocation) throws Exception {
        // The query runs first; only after it are there mapped objects to decrypt.
        Object result = invocation.proceed();
        try {
            for (Object item : (List<?>) result) {
                // Null entries in the result list are skipped.
                if (Objects.nonNull(item)) {
                    handleResult(item);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, and the result is returned as far as it was decrypted.
            log.error("result decrypt fail", e);
        }
        return result;
    }

    /**
     * 解密结果对象中的敏感字段；无法解密的值（如尚未加密的明文）保持原样，其余值照常解密
     *
     * @param item 结果对象
     */
    private void handleResult(Object item) {
        for (SensitiveField field : ReflectionUtils.getEncryptColumnNameAndFieldMapFromCache(item.getClass()).values()) {
            try {
                String value = (String) field.getValue(item);
                // Null, empty and whitespace-only values are left alone, so a blank column is
                // never passed to decrypt.
                if (StringUtils.isNotBlank(value)) {
                    field.setValue(item, convert(value, field.getJsonPaths()));
                }
            } catch (Exception e) {
                log.warn("result decrypt fail, the value is kept as read: {}", e.toString());
            }
        }
    }

    @Override
    protected String convert(String value) {
        return encrypt.decrypt(value);
    }
}
