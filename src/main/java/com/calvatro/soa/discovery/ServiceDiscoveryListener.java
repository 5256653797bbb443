/*
 * Keeps state across startup events in the order Spring Boot sends them. The environment event
 * arrives before any context exists, the prepared event records the context, and only web server
 * and close events from that same context are acted on. The back end is chosen once, on first use,
 * and reused for deregistration. Registration is skipped when the context holds no
 * DiscoveryClientProperties bean.
 */
package com.calvatro.soa.discovery;

import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.common.config.ProperitesContainer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.boot.context.event.ApplicationPreparedEvent;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * 把服务注册接到 Spring Boot 的启动上: 启动前设置注册中心的环境参数, web服务拿到端口后注册, 关闭时注销。
 * 配置了 osoa.discovery.eureka.serverAddr 时注册到 eureka, 否则注册到 zookeeper;
 * spring.cloud.soa.discovery.enabled=false 时不注册。
 */
public class ServiceDiscoveryListener implements ApplicationListener<ApplicationEvent> {

    /**
     * Null until getServiceDiscovery first runs, then set at most once per listener.
     */
    private ServiceDiscovery serviceDiscovery;
    /**
     * 本监听器所属的应用上下文; 子上下文的事件也会传到父上下文(如 bootstrap)的监听器, 只处理本上下文的
     */
    private ApplicationContext applicationContext;
    /**
     * Non-null only between registration and deregistration, so a close event with no prior
     * registration deregisters nothing.
     */
    private DiscoveryClientProperties properties;

    @Override
    public void onApplicationEvent(ApplicationEvent event) {
        if (event instanceof ApplicationEnvironmentPreparedEvent) {
            ConfigurableEnvironment environment = ((ApplicationEnvironmentPreparedEvent) event).getEnvironment();
            // A missing property counts as true, which matches the enabled default in
            // DiscoveryClientProperties.
            if (environment.getProperty("spring.cloud.soa.discovery.enabled", Boolean.class, true)) {
                getServiceDiscovery().setEnvironmentProperties(environment);
            }
        } else if (event instanceof ApplicationPreparedEvent) {
            applicationContext = ((ApplicationPreparedEvent) event).getApplicationContext();
        } else if (event instanceof WebServerInitializedEvent && ((WebServerInitializedEvent) event).getApplicationContext() == applicationContext) {
            // DiscoveryClientProperties 随 ZookeeperAutoConfiguration 启用, 与注册共用同一个开关
            if (applicationContext.getBeanNamesForType(DiscoveryClientProperties.class).length == 0) {
                return;
            }
            // The port is stored before registering, so the back end can read it through
            // DiscoveryClientProperties.getPort.
            DiscoveryClientProperties.getPort().set(((WebServerInitializedEvent) event).getWebServer().getPort());
            properties = applicationContext.getBean(DiscoveryClientProperties.class);
            getServiceDiscovery().registerService(applicationContext, properties);
        } else if (event instanceof ContextClosedEvent && properties != null && ((ContextClosedEvent) event).getApplicationContext() == applicationContext) {
            // Uses the field directly, since registration has already set it through
            // getServiceDiscovery.
            serviceDiscovery.deregisterService(applicationContext, properties);
            // Cleared so that a repeated close event does not deregister twice.
            properties = null;
        }
    }

    private ServiceDiscovery getServiceDiscovery() {
        if (serviceDiscovery == null) {
            // Read from JVM system properties, not from the Spring environment, so an entry in
            // application properties does not select eureka.
            boolean eureka = StringUtils.isNotBlank(ProperitesContainer.provider().getProperty("osoa.discovery.eureka.serverAddr"));
            serviceDiscovery = eureka ? new EurekaServiceDiscovery() : new ZookeeperServiceDiscovery();
        }
        return serviceDiscovery;
    }
}
