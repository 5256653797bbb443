package com.calvatro.swift.occ.client.spring;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.Ordered;
import org.springframework.core.io.ClassPathResource;

/**
 * Stand-in for the config centre client's placeholder configurer, which can't be had here.
 * It resolves ${...} placeholders from the pool's properties, kept in the local classpath file
 * "<pool>.properties", and leaves every placeholder it doesn't hold to Spring Boot.
 */
@SuppressWarnings("deprecation")
public class OccPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

    public OccPropertyPlaceholderConfigurer() {
        setOrder(Ordered.HIGHEST_PRECEDENCE);
        setIgnoreResourceNotFound(true);
        setIgnoreUnresolvablePlaceholders(true);
        setSystemPropertiesMode(SYSTEM_PROPERTIES_MODE_NEVER);
        setSearchSystemEnvironment(false);
    }

    public void setPool(String pool) {
        setLocation(new ClassPathResource(pool + ".properties"));
    }
}
