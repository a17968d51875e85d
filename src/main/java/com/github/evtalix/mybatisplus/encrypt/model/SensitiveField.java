/*
 * Pairs a reflected entity field with its JSON paths, so interceptors can read and write the value
 * without knowing the entity type.
 */
package com.github.evtalix.mybatisplus.encrypt.model;

import java.lang.reflect.Field;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * @Description 敏感字段：实体中加了@EncryptField的字段（已设为可访问）及其JSON路径
 */
@RequiredArgsConstructor
public class SensitiveField {

    private final Field field;

    /**
     * 只加解密JSON值中这些路径上的字符串；为空时加解密整个值
     */
    @Getter
    private final String[] jsonPaths;

    public Object getValue(Object target) throws IllegalAccessException {
        return field.get(target);
    }

    /**
     * The new value is always a String, so the field must be String-typed.
     */
    public void setValue(Object target, String value) throws IllegalAccessException {
        field.set(target, value);
    }
}
