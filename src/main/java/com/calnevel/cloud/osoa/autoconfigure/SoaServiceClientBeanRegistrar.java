/*
 * Registers one SoaAnnotationProxyClientProvider bean definition for a configuration class
 * carrying @EnableSoaServiceClients, and passes it the packages to scan as a comma-separated
 * baseScanPath string. The importing class must carry that annotation, because its attributes are
 * read without a null check. Nothing is registered when jsonCallOn is false.
 */
package com.calnevel.cloud.osoa.autoconfigure;

import com.calnevel.cloud.osoa.starter.EnableSoaServiceClients;
import com.calvatro.soa.client.annotation.provider.SoaAnnotationProxyClientProvider;
import com.calvatro.soa.common.util.StringUtils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.support.BeanDefinitionReaderUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.ClassUtils;

/**
 * 按 @EnableSoaServiceClients 注入 soa 客户端代理bean的构建类
 */
public class SoaServiceClientBeanRegistrar implements ImportBeanDefinitionRegistrar {

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(
                importingClassMetadata.getAnnotationAttributes(EnableSoaServiceClients.class.getName()));
        // 不允许json调用时不创建代理
        if (!attributes.getBoolean("jsonCallOn")) {
            return;
        }
        // A LinkedHashSet keeps the configured order and drops repeats. For example,
        // baseScanPackage {"a.b"} plus basePackageClasses {a.b.X, c.Y} gives a.b and c, which are
        // joined below as "a.b,c".
        Set<String> packagesToScan = new LinkedHashSet<>(Arrays.asList(attributes.getStringArray("baseScanPackage")));
        for (Class<?> basePackageClass : attributes.getClassArray("basePackageClasses")) {
            packagesToScan.add(ClassUtils.getPackageName(basePackageClass));
        }

        GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
        beanDefinition.setBeanClass(SoaAnnotationProxyClientProvider.class);
        beanDefinition.getPropertyValues().addPropertyValue("baseScanPath", StringUtils.convertCollectionToString(packagesToScan, ","));
        // Spring generates the bean name, so none has to be chosen here.
        BeanDefinitionReaderUtils.registerWithGeneratedName(beanDefinition, registry);
    }
}
