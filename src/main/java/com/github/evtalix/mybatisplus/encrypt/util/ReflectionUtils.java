/*
 * Gives reflective access to entity fields through two per-class caches that are filled lazily and
 * never evicted. One maps upper-cased column names to the String fields marked @EncryptField on
 * classes marked @EncryptClass. The other maps field names to accessible Field objects for
 * reflective reads and writes. A column name comes from a non-blank @TableField value, or else
 * from the underscored field name, and is then upper-cased. Both field searches walk up the
 * superclass chain.
 */
package com.github.evtalix.mybatisplus.encrypt.util;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.core.toolkit.Assert;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.StringUtils;
import com.github.evtalix.mybatisplus.encrypt.annotation.EncryptClass;
import com.github.evtalix.mybatisplus.encrypt.annotation.EncryptField;
import com.github.evtalix.mybatisplus.encrypt.model.SensitiveField;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class ReflectionUtils {

    private final static Map<Class<?>, Map<String, SensitiveField>> COLUMN_NAME_AND_FIELD_MAP = new ConcurrentHashMap<>();
    private final static Map<Class<?>, Map<String, Field>> FIELD_NAME_AND_FIELD_MAP = new ConcurrentHashMap<>();

    /**
     * 根据数据库字段名获取实体中对应的字段
     *
     * @param clz        实体类
     * @param columnName 数据库字段名称
     * @return 敏感字段
     */
    public static SensitiveField getSensitiveField(Class<?> clz, String columnName) {
        // Lookups ignore case, so "user_phone" and "USER_PHONE" both find the key "USER_PHONE"; a
        // null columnName throws NullPointerException.
        return getEncryptColumnNameAndFieldMapFromCache(clz).get(formatColumnName(columnName));
    }

    /**
     * 从缓存中获取加密字段
     *
     * @param clz 实体类
     * @return 实体中的敏感字段
     */
    public static Map<String, SensitiveField> getEncryptColumnNameAndFieldMapFromCache(Class<?> clz) {
        return COLUMN_NAME_AND_FIELD_MAP.computeIfAbsent(clz, key -> {
                    EncryptClass encryptClass = clz.getAnnotation(EncryptClass.class);
                    if (Objects.isNull(encryptClass)) {
                        return Collections.emptyMap();
                    } else {
                        Map<String, SensitiveField> columnNameAndFieldMap = new HashMap<>();
                        // Subclass fields come before superclass fields, so if both map to one
                        // column, the superclass entry is put last and wins.
                        Field[] declaredFields = getAllDeclaredFields(key);
                        for (Field field : declaredFields) {
                            // Every field is made accessible, including fields without the
                            // annotation.
                            field.setAccessible(true);
                            EncryptField encryptField = field.getAnnotation(EncryptField.class);
                            if (!Objects.isNull(encryptField)) {
                                // A failed assertion is thrown out of computeIfAbsent, so nothing
                                // is cached for the class and the next call scans it again.
                                Assert.isTrue(field.getType().equals(String.class),
                                        "The annotation @EncryptField is not supported on fields of non-String types. The expected field type is String.");
                                TableField tableField = field.getAnnotation(TableField.class);
                                // For example, mobilePhone without @TableField becomes
                                // "mobile_phone" and then the key "MOBILE_PHONE", while
                                // @TableField("tel") gives "TEL".
                                String columnName = Objects.isNull(tableField) || StringUtils.isBlank(tableField.value()) ? StringUtils.camelToUnderline(field.getName()) : tableField.value();
                                columnNameAndFieldMap.put(formatColumnName(columnName), new SensitiveField(field, encryptField.jsonPaths()));
                            }
                        }
                        if (CollectionUtils.isEmpty(columnNameAndFieldMap)) {
                            return Collections.emptyMap();
                        }
                        // Callers get a read-only view, so they cannot change the cached entry.
                        return Collections.unmodifiableMap(columnNameAndFieldMap);
                    }
                }
        );
    }

    /**
     * Includes static and private fields of each class up to Object, in subclass-to-superclass
     * order.
     */
    public static Field[] getAllDeclaredFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        while (clazz != null) {
            Field[] declaredFields = clazz.getDeclaredFields();
            if (declaredFields.length > 0) {
                fields.addAll(Arrays.asList(declaredFields));
            }
            clazz = clazz.getSuperclass();
        }
        return fields.toArray(new Field[0]);
    }

    private static String formatColumnName(String columnName) {
        return columnName.toUpperCase();
    }

    /**
     * 通过反射设置实例中对应字段的值
     * @param target 目标对象实例
     * @param fieldName  字段名
     * @param value 字段值
     * @throws IllegalAccessException  非法访问异常
     * @throws NoSuchFieldException   无此字段异常
     */
    public static void setField(Object target, String fieldName, Object value) throws IllegalAccessException, NoSuchFieldException {
        // The field is looked up on the runtime class of target, so a null target throws
        // NullPointerException.
        Field field = getFieldFromCache(target.getClass(), fieldName);
        field.set(target, value);
    }

    public static Object getValue(Object target, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Field field = getFieldFromCache(target.getClass(), fieldName);
        return field.get(target);
    }

    /**
     * 从缓存中获取对象实例中对应的属性
     * @param clz 对象实例类型
     * @param fieldName  字段名
     * @return 字段对象
     * @throws NoSuchFieldException  无此字段异常
     */
    public static Field getFieldFromCache(Class<?> clz, String fieldName) throws NoSuchFieldException {
        // The check and the put are separate steps, so concurrent first calls may each resolve the
        // field; they all find the same declaration.
        Map<String, Field> fieldNameAndFieldMap = FIELD_NAME_AND_FIELD_MAP.computeIfAbsent(clz, key -> new ConcurrentHashMap<>());
        Field field = fieldNameAndFieldMap.get(fieldName);
        if (Objects.isNull(field)) {
            // A NoSuchFieldException leaves the cache unchanged.
            field = getDeclaredField(clz, fieldName);
            field.setAccessible(true);
            fieldNameAndFieldMap.put(fieldName, field);
        }
        return field;
    }

    public static Field getDeclaredField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        while (true) {
            try {
                // The nearest declaration wins, so a subclass field hides a superclass field with
                // the same name.
                return clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    throw e; // 已达到Object类仍未找到，抛出原始异常
                }
            }
        }
    }

    /**
     * Uses the same naming rule as the encrypted-column cache, so its result matches those keys.
     */
    public static String getColumnNameByField(Field field) {
        TableField tableField = field.getAnnotation(TableField.class);
        String columnName = Objects.isNull(tableField) || StringUtils.isBlank(tableField.value()) ? StringUtils.camelToUnderline(field.getName()) : tableField.value();
        return formatColumnName(columnName);
    }

}
