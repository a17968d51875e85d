/*
 * Hands each table description to the CleanTableProcessor bean, taken from the Spring context
 * through SpringBeanUtil, one table at a time.
 */
package com.github.evtalix.mybatisplus.encrypt.util;

import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.github.evtalix.mybatisplus.encrypt.core.CleanTableProcessor;
import com.github.evtalix.mybatisplus.encrypt.model.TableInfo;

import java.util.List;

public final class CleanTableUtil {

    public static <T> void clean(List<TableInfo<?>> tableInfos) throws NoSuchFieldException, IllegalAccessException {
        // A null or empty list does nothing.
        if (CollectionUtils.isEmpty(tableInfos)) {
            return;
        }
        // A reflection exception from one table ends the loop, so the tables after it are not
        // cleaned.
        for (TableInfo<?> tableInfo : tableInfos) {
            clean(tableInfo);
        }
    }

    public static <T> void clean(TableInfo<T> tableInfo) throws NoSuchFieldException, IllegalAccessException {
        // The processor bean is looked up again on every call rather than kept in a field.
        CleanTableProcessor cleanTableProcessor = SpringBeanUtil.getBean(CleanTableProcessor.class);
        cleanTableProcessor.cleanTable(tableInfo);
    }

}
