/*
 * Shared state for one proxied client interface: the interface class, its SoaServiceClient
 * annotation, the Spring context and environment, and two maps with per-method settings. Both maps
 * use the same key, the signature from SoaReflectionUtils.buildMethodSignature, so a method's call
 * settings and argument settings can be looked up together. The subclass fills them while it is
 * being constructed.
 */
package com.calvatro.soa.client.annotation.data;

import com.calvatro.soa.client.annotation.SoaServiceClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;

public class AnnotationBaseConfig {

    /**
     * Used as the single service version when SoaServiceClient lists no versions and the client
     * does not use dubbo.
     */
    public static final String DEFAULT_CLOUD_SERVICE_VERSION = "";
    protected Class<?> proxyClass;
    protected SoaServiceClient soaServiceClient;
    protected ApplicationContext applicationContext;
    protected Environment environment;
    /**
     * A ConcurrentHashMap rejects null keys and values, so each entry must hold a built
     * AnnotationMethodConfig.
     */
    protected Map<String, AnnotationMethodConfig> specialMethodConfig = new ConcurrentHashMap<>();

    /**
     * 方法签名 -> 参数配置
     */
    protected Map<String, AnnotationArgumentsConfig> methodParameterMapping = new HashMap<>();

    public Class<?> getProxyClass() {
        return proxyClass;
    }

    public SoaServiceClient getSoaServiceClient() {
        return soaServiceClient;
    }

    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public Map<String, AnnotationMethodConfig> getSpecialMethodConfig() {
        return specialMethodConfig;
    }

    public Map<String, AnnotationArgumentsConfig> getMethodParameterMapping() {
        return methodParameterMapping;
    }

    public void setProxyClass(Class<?> proxyClass) {
        this.proxyClass = proxyClass;
    }

    public void setSoaServiceClient(SoaServiceClient soaServiceClient) {
        this.soaServiceClient = soaServiceClient;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    /**
     * Replaces the whole map, so entries built during construction are discarded, not merged.
     */
    public void setSpecialMethodConfig(Map<String, AnnotationMethodConfig> specialMethodConfig) {
        this.specialMethodConfig = specialMethodConfig;
    }

    public void setMethodParameterMapping(Map<String, AnnotationArgumentsConfig> methodParameterMapping) {
        this.methodParameterMapping = methodParameterMapping;
    }
}
