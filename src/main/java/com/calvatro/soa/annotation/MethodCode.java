/*
 * Method annotation kept at run time that declares a method code with an optional description.
 */
package com.calvatro.soa.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在Service方法上, 声明方法编码
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MethodCode {

    // Has no default, so every use must supply a code or compilation fails.
    String code();

    String desc() default ""; // 描述

}
