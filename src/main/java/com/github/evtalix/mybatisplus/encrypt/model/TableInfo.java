/*
 * Describes one table for encryption: its mapper and entity classes, method references to its
 * encrypted string columns, and an optional reference to a Long primary key column. Lombok's @Data
 * adds getters, equals, hashCode and toString, and the final fields are fixed at construction.
 */
package com.github.evtalix.mybatisplus.encrypt.model;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import lombok.Data;

/**
 * @Description 表信息
 */
@Data
public class TableInfo<T> {

    /**
     * mapper
     */
    private final Class<? extends BaseMapper<T>> mapperClass;
    /**
     * entity
     */
    private final Class<T> entityClass;
    /**
     * 加密字段
     */
    private final SFunction<T, String>[] sensitiveColumns;

    /**
     * dto主键字段
     */
    private SFunction<T, Long> primaryColumn;

    @SafeVarargs
    public TableInfo(Class<? extends BaseMapper<T>> mapperClass, Class<T> entityClass, SFunction<T, String>... sensitiveColumns) {
        // Delegates with a null primary column, which setPrimaryColumn can fill in later.
        this(mapperClass, null, entityClass, sensitiveColumns);
    }

    @SafeVarargs
    public TableInfo(Class<? extends BaseMapper<T>> mapperClass, SFunction<T, Long> primaryColumn, Class<T> entityClass, SFunction<T, String>... sensitiveColumns) {
        this.mapperClass = mapperClass;
        this.primaryColumn = primaryColumn;
        this.entityClass = entityClass;
        this.sensitiveColumns = sensitiveColumns;
    }

    public void setPrimaryColumn(SFunction<T, Long> primaryColumn) {
        this.primaryColumn = primaryColumn;
    }
}
