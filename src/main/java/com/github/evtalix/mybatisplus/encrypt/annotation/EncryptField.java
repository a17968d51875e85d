/*
 * Marks an entity field as sensitive. CleanTableProcessor requires this annotation on every column
 * it cleans and rejects the call otherwise. jsonPaths defaults to empty.
 */
package com.github.evtalix.mybatisplus.encrypt.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 对JSON字段中的局部数据进行加解密
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface EncryptField {
	String[] jsonPaths() default {};
}
