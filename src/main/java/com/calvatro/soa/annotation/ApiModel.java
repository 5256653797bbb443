/*
 * Type-level annotation kept at run time, carrying an optional description and a deprecation flag;
 * being inherited, subclasses of an annotated class report it too.
 */
package com.calvatro.soa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于描述参数模型
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ApiModel {

    String desc() default "";

    boolean deprecated() default false;

}
