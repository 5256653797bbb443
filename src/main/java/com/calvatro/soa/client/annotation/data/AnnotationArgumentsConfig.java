/*
 * Immutable holder for a method's parameter types, an override flag and per-argument settings;
 * only the argument list has a getter.
 */
package com.calvatro.soa.client.annotation.data;

import java.util.Collections;
import java.util.List;

/**
 * 方法的参数配置
 */
public class AnnotationArgumentsConfig {

    private final String[] parameterTypes;
    private final boolean override;
    private final List<AnnotationArgumentConfig> argumentConfigs;

    public AnnotationArgumentsConfig(String[] parameterTypes, boolean override, List<AnnotationArgumentConfig> argumentConfigs) {
        this.parameterTypes = parameterTypes;
        this.override = override;
        // A null list becomes an empty immutable list, so getArgumentConfigs never returns null.
        this.argumentConfigs = argumentConfigs == null ? Collections.emptyList() : argumentConfigs;
    }

    public List<AnnotationArgumentConfig> getArgumentConfigs() {
        return argumentConfigs;
    }
}
