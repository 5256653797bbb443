/*
 * Tells Spring which configuration classes to import when EnableDubboGrayJsonCall is present. It
 * always returns the same three classes in the same order: properties configuration, gray
 * configuration, then the bean registrar.
 */
package com.calvatro.soa.dubbo.spring.boot.configuration;

import com.calvatro.soa.dubbo.spring.boot.annotation.EnableDubboGrayJsonCall;

import java.util.Map;

import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.type.AnnotationMetadata;

public class DubboSpecialConfigurationImportSelector implements ImportSelector{
    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        // The map comes from the annotated class's metadata and includes default values, so
        // jsonCallOn is present even when it is not written.
        Map<String, Object>  annotationAttributes = importingClassMetadata.getAnnotationAttributes(EnableDubboGrayJsonCall.class.getName());
        // the flag is read but does not change which configurations get imported
        boolean jsonCallOn = (Boolean) annotationAttributes.get("jsonCallOn");
        return new String[]{DubboPropertiesConfiguration.class.getName(), DubboGrayConfiguration.class.getName(), DubboJsonCallGrayBeanRegistrar.class.getName()};
    }
}
