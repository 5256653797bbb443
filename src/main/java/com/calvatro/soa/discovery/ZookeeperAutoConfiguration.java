/*
 * Exposes a started Curator ZooKeeper client as a Spring bean, built by the same factory method
 * that service registration and load-balancer setup use, and enables the discovery client.
 */
package com.calvatro.soa.discovery;

import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;

import org.apache.curator.framework.CuratorFramework;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active unless spring.cloud.soa.discovery.enabled is set to false; autoRegister = false stops
 * Spring Cloud from registering the instance itself, leaving registration to registerService.
 */
@Configuration
@EnableDiscoveryClient(autoRegister = false)
@EnableConfigurationProperties({DiscoveryClientProperties.class})
@ConditionalOnProperty(value = "spring.cloud.soa.discovery.enabled", matchIfMissing = true)
public class ZookeeperAutoConfiguration {

    @Bean
    public CuratorFramework curatorFramework() {
        CuratorFramework curator = ZookeeperServiceDiscovery.getCuratorFramework();
        curator.start();
        return curator;
    }

}
