/*
 * Pluggable registry back end. ServiceDiscoveryListener calls setEnvironmentProperties while the
 * environment is prepared, registerService once the web server has its port, and deregisterService
 * when the context closes.
 */
package com.calvatro.soa.discovery;

import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.netflix.loadbalancer.Server;

import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * 服务注册与元数据获取
 */
public interface ServiceDiscovery {

    void registerService(ApplicationContext applicationContext, DiscoveryClientProperties properties);

    void deregisterService(ApplicationContext applicationContext, DiscoveryClientProperties properties);

    /**
     * 在应用启动前设置注册中心相关的环境参数
     */
    void setEnvironmentProperties(ConfigurableEnvironment environment);

    Map<String, String> getMetadata(Server server);
}
