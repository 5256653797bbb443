/*
 * Runtime-retained parameter annotation. ProviderClient.query marks its first argument "name",
 * which is the request parameter ProviderController.query reads.
 */
package com.calvatro.soa.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在接口方法参数上
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SoaMethodParam {

    /**
     * 参数名
     */
    String value() default "";

    /**
     * 参数类型, 用于重载方法的签名
     */
    String type() default "";

    String defaultValue() default "";

    boolean notNull() default false;
}
