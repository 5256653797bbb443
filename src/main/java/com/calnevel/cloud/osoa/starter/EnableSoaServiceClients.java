/*
 * Annotation for a configuration class. Through its import selector it brings
 * SoaServiceClientBeanRegistrar into the context, and the selector returns that class name without
 * reading these attributes.
 */
package com.calnevel.cloud.osoa.starter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import({SoaSpecialConfigurationImportSelector.class})
@Documented
public @interface EnableSoaServiceClients {

    /**
     * @return 接口所在包名
     */
    String[] baseScanPackage() default {};
    /**
     * @return 接口所在包中的类
     */
    Class<?>[] basePackageClasses() default {};
    /**
     * @return 是否允许json调用，默认值为true，配置为false，不允许使用json调用
     */
    boolean jsonCallOn() default true;

}
