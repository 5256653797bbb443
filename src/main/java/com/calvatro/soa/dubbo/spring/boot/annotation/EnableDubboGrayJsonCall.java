/*
 * Marks a configuration class so that Spring runs DubboSpecialConfigurationImportSelector, which
 * brings in the property, post-processor and client-provider registrar configurations.
 */
package com.calvatro.soa.dubbo.spring.boot.annotation;

import com.calvatro.soa.dubbo.spring.boot.configuration.DubboSpecialConfigurationImportSelector;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * @description 启动灰度切面
 */
@Target(ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
@Import(DubboSpecialConfigurationImportSelector.class)
@Documented
public @interface EnableDubboGrayJsonCall {
    /**
     * Packages listed here and the packages of basePackageClasses are merged, in order and without
     * repeats, into the scan path of the registered client provider.
     */
    String[] baseScanPackage() default {};
    Class<?>[] basePackageClasses() default {};
    boolean jsonCallOn() default true;
}
