/*
 * Regexes for MyBatis-Plus wrapper value placeholders, one with a leading column assignment, each
 * capturing the numeric suffix.
 */
package com.github.evtalix.mybatisplus.encrypt.constant;

import java.util.regex.Pattern;

public interface EncryptConstants {
	Pattern SQL_SET_PATTERN = Pattern.compile("(.+)=#\\{ew\\.paramNameValuePairs\\.MPGENVAL([0-9]+)}");

	Pattern VAL_PATTERN = Pattern.compile("#\\{ew\\.paramNameValuePairs\\.MPGENVAL([0-9]+)}");

	// 每页清洗的记录数
	int PAGE_SIZE = 200;
}
