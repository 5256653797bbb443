/*
 * Method annotation kept at run time holding registration settings: an argument resolver, paths, a
 * flag to skip SOA export, a code, a description and an ignoreDoc flag.
 */
package com.calvatro.soa.annotation;

import com.calvatro.soa.constant.RestArgumentResolver;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SoaMethodRegister {

    // Falls back to OSOA_INPUT_STREAM_RESOLVER when not set.
    RestArgumentResolver restArgumentResolver() default RestArgumentResolver.OSOA_INPUT_STREAM_RESOLVER;

    // An empty array by default, because annotation members cannot default to null.
    String[] path() default {};

    boolean ignoreExportSOA() default false;// 此方法不导出SOA

    // Optional here, unlike MethodCode.code, which has no default.
    String code() default "";

    String desc() default ""; // 描述

    boolean ignoreDoc() default false;
}
