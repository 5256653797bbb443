/*
 * Singleton that reads JVM system properties on each call, so later System.setProperty changes are
 * seen and missing keys yield null.
 */
package com.calvatro.soa.common.config;

/**
 * soa自身的配置, 取自JVM系统属性(-Dkey=value)
 */
public class ProperitesContainer {

    private static final ProperitesContainer PROVIDER = new ProperitesContainer();

    public static ProperitesContainer provider() {
        return PROVIDER;
    }

    public String getProperty(String key) {
        return System.getProperty(key);
    }
}
