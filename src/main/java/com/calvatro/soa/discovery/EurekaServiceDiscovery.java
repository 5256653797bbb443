/*
 * Registers this application as an instance with a Eureka server over HTTP, keeps it alive with
 * periodic heartbeats, and removes it on shutdown. registerService creates the HTTP client, its
 * factory and a one-thread scheduler and keeps them in fields, which deregisterService later
 * stops, so deregistration must follow registration. Both client creation and
 * setEnvironmentProperties read the server address from the same property, and both fail fast when
 * it is blank. getMetadata reads the Eureka metadata attached to a load-balancer server.
 */
package com.calvatro.soa.discovery;

import com.netflix.appinfo.DataCenterInfo;
import com.netflix.appinfo.EurekaAccept;
import com.netflix.appinfo.InstanceInfo;
import com.netflix.appinfo.MyDataCenterInfo;
import com.netflix.discovery.converters.wrappers.CodecWrappers;
import com.netflix.discovery.shared.resolver.DefaultEndpoint;
import com.netflix.discovery.shared.transport.EurekaHttpClient;
import com.netflix.discovery.shared.transport.TransportClientFactory;
import com.netflix.discovery.shared.transport.jersey.JerseyEurekaHttpClientFactory;
import com.netflix.loadbalancer.Server;
import com.netflix.niws.loadbalancer.DiscoveryEnabledServer;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.common.config.ProperitesContainer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

public class EurekaServiceDiscovery implements ServiceDiscovery {
    private static final Logger log = LoggerFactory.getLogger(EurekaServiceDiscovery.class);

    /**
     * Set by registerService and used by both the heartbeat task and deregisterService, so it
     * stays null until registration has run.
     */
    private EurekaHttpClient eurekaHttpClient;

    private TransportClientFactory httpClientFactory;

    private ScheduledThreadPoolExecutor scheduledExecutor;

    @Override
    public void registerService(ApplicationContext applicationContext, DiscoveryClientProperties properties) {
        // The client is built first because a missing or malformed server address should fail
        // before any instance data is assembled.
        eurekaHttpClient = getEurekaHttpClient(applicationContext);

        String appName = getAppName(applicationContext);
        final DataCenterInfo dataCenterInfo = new MyDataCenterInfo(DataCenterInfo.Name.MyOwn);
        // The same host, port and app name produce the same ID in deregisterService, which is how
        // cancel finds the registration made here.
        final String instanceId = getInstanceId(applicationContext, properties);

        final InstanceInfo instanceInfo = InstanceInfo.Builder.newBuilder().setAppName(appName)
                .setInstanceId(instanceId)
                .setIPAddr(properties.getHost())
                .setHostName(properties.getHost())
                .setPort(DiscoveryClientProperties.getPort().get())
                .setMetadata(ServiceDiscoveryUtils.getMetadata(applicationContext.getEnvironment(), properties))
                .setVIPAddress(appName)
                .setDataCenterInfo(dataCenterInfo)
                .build();
        eurekaHttpClient.register(instanceInfo);

        // keep the registration alive with a heartbeat every 30 seconds
        scheduledExecutor = new ScheduledThreadPoolExecutor(1);
        // The first heartbeat goes out 3 seconds after registration, then every 30 seconds with
        // status UP.
        scheduledExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // an exception would cancel the periodic task, so a failed heartbeat is logged and the next one still goes out
                try {
                    eurekaHttpClient.sendHeartBeat(appName, instanceId, instanceInfo, InstanceInfo.InstanceStatus.UP);
                } catch (RuntimeException e) {
                    log.error("eureka heartbeat failed, appName:" + appName + ", instanceId:" + instanceId, e);
                }
            }
        }, 3, 30, TimeUnit.SECONDS);
    }

    private String getAppName(ApplicationContext applicationContext) {
        // Falls back to "application" when spring.application.name is not set, so every unnamed
        // app registers under that one name.
        return applicationContext.getEnvironment().getProperty("spring.application.name", "application");
    }

    private String getInstanceId(ApplicationContext applicationContext, DiscoveryClientProperties properties) {
        return properties.getHost() + ":" + DiscoveryClientProperties.getPort() + ":" + getAppName(applicationContext);
    }

    private EurekaHttpClient getEurekaHttpClient(ApplicationContext applicationContext) {
        URI serviceURI = null;
        try {
            String eurekaUrl = ProperitesContainer.provider().getProperty("osoa.discovery.eureka.serverAddr");
            // A blank address is rejected explicitly, because an empty string would otherwise
            // parse as a valid relative URI.
            if (StringUtils.isBlank(eurekaUrl)) {
                throw new IllegalArgumentException("eureka地址不能为空");
            }
            serviceURI = new URI(eurekaUrl);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        String appName = getAppName(applicationContext);
        // A new factory replaces any earlier one in the field, and it is the object
        // deregisterService shuts down to release its connections.
        httpClientFactory = JerseyEurekaHttpClientFactory.newBuilder()
                .withClientName(appName)
                .withMaxConnectionsPerHost(10)
                .withMaxTotalConnections(10)
                .withDecoder(CodecWrappers.JacksonJson.class.getSimpleName(), EurekaAccept.full.name())
                .withEncoder(CodecWrappers.JacksonJson.class.getSimpleName())
                .build();
        return httpClientFactory.newClient(
                new DefaultEndpoint(serviceURI.toString()));
    }

    @Override
    public void deregisterService(ApplicationContext applicationContext, DiscoveryClientProperties properties) {
        String appName = getAppName(applicationContext);
        String instanceId = getInstanceId(applicationContext, properties);
        log.info("deregister eureka service, appName:" + appName + ", instanceId:" + instanceId);
        // The heartbeat scheduler is stopped before cancelling, so no heartbeat runs after the
        // instance is removed from the server.
        scheduledExecutor.shutdownNow();
        eurekaHttpClient.cancel(appName, instanceId);
        httpClientFactory.shutdown();
    }

    @Override
    public void setEnvironmentProperties(ConfigurableEnvironment environment) {
        PropertySource<?> discoveryEnvironment = environment.getPropertySources().get("soaServiceDiscoveryEnvironment");
        // Returning early makes repeated calls add the property source only once.
        if (discoveryEnvironment != null)
            return;

        Map<String, Object> source = new HashMap<String, Object>();
        String eurekaUrl = ProperitesContainer.provider().getProperty("osoa.discovery.eureka.serverAddr");
        if (StringUtils.isBlank(eurekaUrl)) {
            throw new IllegalArgumentException("eureka地址不能为空");
        }
        source.put("eureka.client.serviceUrl.defaultZone", eurekaUrl);
        // Turns off automatic registration by the Spring Eureka client, leaving registration to
        // registerService.
        source.put("eureka.client.registerWithEureka", false);
        PropertySource<?> propertySource = new MapPropertySource("soaServiceDiscoveryEnvironment", source);
        // addFirst gives these values precedence over any other source defining the same keys.
        environment.getPropertySources().addFirst(propertySource);
    }

    @Override
    public Map<String, String> getMetadata(Server server) {
        // The cast requires a DiscoveryEnabledServer and throws ClassCastException for any other
        // Server type.
        return ((DiscoveryEnabledServer) server).getInstanceInfo().getMetadata();
    }
}
