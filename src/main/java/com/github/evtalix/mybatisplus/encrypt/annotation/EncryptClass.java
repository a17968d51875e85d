package com.github.evtalix.mybatisplus.encrypt.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 类上加了@EncryptClass注解，此类下的所有成员变量加了@EncryptField注解的字段都会被自动加解密
 * 可以继承
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface EncryptClass {
}
