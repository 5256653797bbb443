/*
 * Runtime-retained type annotation that names the remote service and path for a client interface;
 * GreetingClient and ProviderClient both target example-service.
 */
package com.calvatro.soa.client.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在接口上, 为接口生成soa客户端代理bean
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SoaServiceClient {

    /**
     * 服务id
     */
    String name() default "";

    String serviceName() default "";

    String interfaceName() default "";

    /**
     * Prefix for method paths: GreetingClient's "greeting" plus its method greet is answered at
     * /greeting/greet.
     */
    String path() default "";

    String contextPath() default "";

    boolean appendContextPath() default false;

    String[] serviceVersion() default {};

    String[] beanNames() default {};

    boolean useRest() default true;

    boolean useDubbo() default false;

    /**
     * 读超时(毫秒), 小于等于0表示未设置
     */
    int timeout() default -1;
}
