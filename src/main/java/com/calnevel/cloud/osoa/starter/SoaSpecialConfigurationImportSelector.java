/*
 * Used by the import on EnableSoaServiceClients. It always returns the single registrar class
 * name, whatever the importing class's metadata holds, so Spring then processes that registrar.
 */
package com.calnevel.cloud.osoa.starter;

import com.calnevel.cloud.osoa.autoconfigure.SoaServiceClientBeanRegistrar;

import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.type.AnnotationMetadata;

public class SoaSpecialConfigurationImportSelector implements ImportSelector {

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        return new String[]{SoaServiceClientBeanRegistrar.class.getName()};
    }

}
