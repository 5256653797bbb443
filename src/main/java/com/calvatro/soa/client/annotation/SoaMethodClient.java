/*
 * Runtime-retained method annotation whose settings the proxy applies per call. ProviderClient
 * uses it to switch to GET and to share one path between methods.
 */
package com.calvatro.soa.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 标注在接口方法上, 方法级别的调用配置
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SoaMethodClient {

    /**
     * 读超时(毫秒), 小于等于0表示未设置, 使用类上的配置
     */
    int timeout() default -1;

    int retries() default 0;

    String merger() default "";

    String validation() default "";

    String loadbalance() default "";

    /**
     * 只允许这些服务版本调用此方法
     */
    String[] specificVersion() default {};

    /**
     * ProviderClient.query sets GET, and the test expects its arguments to travel as a query
     * string.
     */
    RequestMethod method() default RequestMethod.POST;

    /**
     * ProviderClient maps two methods to "slow" this way, so both reach /provider/slow.
     */
    String path() default "";
}
