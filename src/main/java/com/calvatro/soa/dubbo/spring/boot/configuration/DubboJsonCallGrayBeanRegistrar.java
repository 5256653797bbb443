/*
 * Reads the package attributes of EnableDubboGrayJsonCall on the importing class and registers one
 * SoaAnnotationProxyClientProvider bean definition whose baseScanPath property holds those
 * packages. Spring calls registerBeanDefinitions with the importing class's metadata.
 * getPackagesToScan builds an ordered, duplicate-free package set. That set is turned into one
 * comma-separated string and set as a property on the definition, which is then registered under a
 * generated name.
 */
package com.calvatro.soa.dubbo.spring.boot.configuration;

import com.calvatro.soa.client.annotation.provider.SoaAnnotationProxyClientProvider;
import com.calvatro.soa.common.util.StringUtils;
import com.calvatro.soa.dubbo.spring.boot.annotation.EnableDubboGrayJsonCall;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.ClassUtils;

/**
 * @description dubbo灰度bean动态注入
 */
@Configuration
public class DubboJsonCallGrayBeanRegistrar implements ImportBeanDefinitionRegistrar {
    public static final String BINDER_BEAN_NAME = SoaAnnotationProxyClientProvider.class.getName();
    private static final String METADATA_BEAN_NAME = BINDER_BEAN_NAME + ".store";

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        Set<String> baseScanPackages = getPackagesToScan(importingClassMetadata);
        // The ordered set becomes the single string that the provider's baseScanPath property
        // takes, with a comma given as the separator.
        String baseScanPackage = StringUtils.convertCollectionToString(baseScanPackages, ",");

        GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
        beanDefinition.setBeanClass(SoaAnnotationProxyClientProvider.class);
        beanDefinition.getPropertyValues().addPropertyValue("baseScanPath", baseScanPackage);
        // Spring generates a unique name from the bean class, so each call adds a separate
        // definition instead of replacing an earlier one.
        BeanDefinitionReaderUtils.registerWithGeneratedName(beanDefinition, registry);
    }

    private Set<String> getPackagesToScan(AnnotationMetadata metadata) {
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(
                metadata.getAnnotationAttributes(EnableDubboGrayJsonCall.class.getName()));
        String[] basePackages = attributes.getStringArray("baseScanPackage");
        // A LinkedHashSet keeps the declaration order and drops a package that is named twice.
        Set<String> packagesToScan = new LinkedHashSet<String>();
        // An empty baseScanPackage array adds nothing here, leaving only the class-derived
        // packages.
        if (ArrayUtils.isNotEmpty(basePackages)) {
            packagesToScan.addAll(Arrays.asList(basePackages));
        }
        // Each class contributes its package name after the explicit packages; for example,
        // baseScanPackage {"a.b"} with basePackageClasses {x.y.Foo.class, a.b.Bar.class} gives
        // [a.b, x.y].
        for (Class<?> basePackageClass : attributes.getClassArray("basePackageClasses")) {
            packagesToScan.add(ClassUtils.getPackageName(basePackageClass));
        }
        // If both attributes are left at their empty defaults, the returned set is empty.
        return packagesToScan;
    }
}
