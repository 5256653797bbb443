/*
 * Registers one OccPropertyPlaceholderConfigurer bean under the name occConfigure, with its pool
 * set to "osoa" before Spring receives it.
 */
package com.calvatro.soa.dubbo.spring.boot.configuration;

import com.calvatro.swift.occ.client.spring.OccPropertyPlaceholderConfigurer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * occ配置
 *
 */
@Configuration
public class DubboPropertiesConfiguration {

    /**
     * Other beans must refer to this bean by the explicit name occConfigure, not by the method
     * name initOcc.
     */
    @Bean(name = "occConfigure")
    public OccPropertyPlaceholderConfigurer initOcc() {
        OccPropertyPlaceholderConfigurer opc = new OccPropertyPlaceholderConfigurer();
        opc.setPool("osoa");
        return  opc;
    }
}
