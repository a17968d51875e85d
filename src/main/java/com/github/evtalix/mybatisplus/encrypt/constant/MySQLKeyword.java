/*
 * Supplies the LIMIT keyword as an ISqlSegment, so CleanTableProcessor builds its paging fragment
 * from segments alongside SqlKeyword values.
 */
package com.github.evtalix.mybatisplus.encrypt.constant;

import com.baomidou.mybatisplus.core.conditions.ISqlSegment;

public enum MySQLKeyword implements ISqlSegment {
    LIMIT("LIMIT");

    private final String keyword;

    @Override
    public String getSqlSegment() {
        return this.keyword;
    }

    MySQLKeyword(String keyword) {
        this.keyword = keyword;
    }
}
