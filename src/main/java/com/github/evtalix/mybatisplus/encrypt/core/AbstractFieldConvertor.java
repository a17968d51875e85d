/*
 * Shared conversion step for encrypting and decrypting. A subclass supplies the single-string
 * conversion, and this class applies it either to a whole value or to selected strings inside a
 * JSON document.
 */
package com.github.evtalix.mybatisplus.encrypt.core;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

/**
 * 字段转换器：子类的convert(String)决定是加密还是解密
 */
public abstract class AbstractFieldConvertor {

	/**
	 * 转换整个值
	 *
	 * @param value 原值
	 * @return 转换后的值
	 */
	protected abstract String convert(String value);

	/**
	 * 没有jsonPaths时转换整个值；否则把值当作JSON，只转换每个路径上的字符串，文档中没有的路径跳过
	 *
	 * @param value     原值
	 * @param jsonPaths JSON路径
	 * @return 转换后的值
	 */
	protected String convert(String value, String[] jsonPaths) {
		if (jsonPaths.length == 0) {
			return convert(value);
		}
		DocumentContext document = JsonPath.parse(value);
		for (String jsonPath : jsonPaths) {
			try {
				// Only string nodes are converted; a number, object or null at the path stays as
				// it was, so under $.limit a value of 5 is untouched.
				document.map(jsonPath, (current, configuration) -> current instanceof String ? convert((String) current) : current);
			} catch (PathNotFoundException e) {
				// 文档中没有此路径，跳过
			}
		}
		return document.jsonString();
	}
}
