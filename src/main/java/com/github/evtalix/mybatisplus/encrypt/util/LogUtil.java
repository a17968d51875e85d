/*
 * Writes one debug line with the flag and field text, then returns the supplier's value, so a
 * check can be wrapped inline.
 */
package com.github.evtalix.mybatisplus.encrypt.util;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtil {
    private final static Logger log = LoggerFactory.getLogger(LogUtil.class);

    public static <T> T debug(Supplier<T> obj, String flag, String fieldInfo) {
        log.debug("加密字段检查 标识={} 敏感字段={}", flag, fieldInfo);
        return obj.get();
    }

}
