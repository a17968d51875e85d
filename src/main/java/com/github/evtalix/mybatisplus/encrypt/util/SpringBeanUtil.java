package com.github.evtalix.mybatisplus.encrypt.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Keeps the context it is handed as a bean, so static callers can fetch beans from it.
 */
public final class SpringBeanUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        SpringBeanUtil.applicationContext = applicationContext;
    }

    /**
     * 从Spring容器中获取Bean，容器中没有此类型的Bean时返回null
     */
    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBeanProvider(clazz).getIfAvailable();
    }
}
