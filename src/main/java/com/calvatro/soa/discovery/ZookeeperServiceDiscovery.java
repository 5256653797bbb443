/*
 * Registers this application as a Curator service instance in ZooKeeper, removes it again, puts
 * ZooKeeper settings into the Spring environment and reads instance metadata back from Ribbon
 * servers. registerService opens a Curator client and discovery object and keeps them in fields
 * that deregisterService later closes, so both calls must go to the same object. The static
 * getCuratorFramework hands out unstarted clients, here and in the other discovery classes, and
 * each caller starts and closes its own. setEnvironmentProperties resolves the connect string and
 * root path from several property names and publishes them under the spring.cloud.zookeeper keys.
 */
package com.calvatro.soa.discovery;

import com.netflix.loadbalancer.Server;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.common.config.ProperitesContainer;
import com.calvatro.soa.common.util.ZkUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.AuthInfo;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.InstanceSerializer;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.cloud.zookeeper.discovery.ZookeeperServer;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;

/**
 * 基于zookeeper discovery实现的服务注册和服务发现
 * 1，服务注册
 * 2，环境参数传递
 * 3，元数据获取
 */
public class ZookeeperServiceDiscovery implements ServiceDiscovery {
    private static final Logger log = LoggerFactory.getLogger(ZookeeperServiceDiscovery.class);

    private org.apache.curator.x.discovery.ServiceDiscovery<ZookeeperInstance> serviceDiscovery;

    private CuratorFramework curatorFramework;

    @Override
    public void registerService(ApplicationContext applicationContext, DiscoveryClientProperties properties) {
        try {
            registerToZookeeper(applicationContext, properties);
        } catch (Exception e) {
            // Checked ZooKeeper exceptions are rethrown unchecked, so a failed registration stops
            // the caller with the cause attached.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void deregisterService(ApplicationContext applicationContext, DiscoveryClientProperties properties) {
        // Discovery is closed before the client it runs on; an IOException is only logged, so the
        // client is still closed. The null checks let this run even if registration never
        // happened.
        if (serviceDiscovery != null) {
            try {
                serviceDiscovery.close();
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
        if (curatorFramework != null) {
            curatorFramework.close();
        }
    }

    private void registerToZookeeper(ApplicationContext applicationContext, DiscoveryClientProperties properties)
            throws Exception {
        curatorFramework = getCuratorFramework();
        curatorFramework.start();
        InstanceSerializer<ZookeeperInstance> jsonInstanceSerializer = new JsonInstanceSerializer<>(ZookeeperInstance.class);
        // The base path comes from the configured root via ZkUtil and is the same path logged
        // after registration.
        ServiceDiscoveryBuilder serviceDiscoveryBuilder = ServiceDiscoveryBuilder.builder(ZookeeperInstance.class)
                .basePath(ZkUtil.getCloudRootPath(properties.getRoot())).client(curatorFramework)
                .serializer(jsonInstanceSerializer);

        serviceDiscovery = serviceDiscoveryBuilder.build();
        serviceDiscovery.start();
        // Without spring.application.name the service is registered under the name application;
        // the instance id is the Spring context id, and metadata comes from the environment and
        // properties.
        String appName = applicationContext.getEnvironment().getProperty("spring.application.name", "application");
        ZookeeperInstance zookeeperInstance = new ZookeeperInstance(applicationContext.getId(), appName, ServiceDiscoveryUtils.getMetadata(applicationContext.getEnvironment(), properties));
        // Address is the configured host and port; the payload carries the ZookeeperInstance so
        // that consumers can read its metadata back through getMetadata.
        ServiceInstance<ZookeeperInstance> serviceInstance = ServiceInstance.<ZookeeperInstance>builder().address(properties.getHost()).port(DiscoveryClientProperties.getPort().get()).name(appName).payload(zookeeperInstance).build();
        serviceDiscovery.registerService(serviceInstance);
        log.info("register server to zookeeper -> connectStr={}, path={}, server={}", ZkUtil.getRootZkConnectStr(), ZkUtil.getCloudRootPath(properties.getRoot()), zookeeperInstance);
    }

    public static CuratorFramework getCuratorFramework() {
        // Connection and session timeouts are 150 seconds each; retries back off exponentially
        // from a 1500 ms base, with Integer.MAX_VALUE given as the retry count.
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder().connectString(ZkUtil.getRootZkConnectStr())
                .connectionTimeoutMs(150_000).sessionTimeoutMs(150_000).retryPolicy(new ExponentialBackoffRetry(1500, Integer.MAX_VALUE));
        String username = ProperitesContainer.provider().getProperty("osoa.discovery.zookeeper.username");
        String password = ProperitesContainer.provider().getProperty("osoa.discovery.zookeeper.password");
        // Digest auth is added only when both username and password are non-blank, sent as the
        // bytes of username:password; otherwise the client connects without credentials.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password))
            builder.authorization(Arrays.asList(new AuthInfo("digest", (username + ":" + password).getBytes())));
        return builder.build();
    }

    private void setZookeeperProperties(ConfigurableEnvironment environment) {
        // If this source already exists the method returns at once, so repeated calls neither add
        // a second copy nor change values set earlier.
        PropertySource<?> zookeeperEnvironment = environment.getPropertySources().get("soaServiceDiscoveryEnvironment");
        if (zookeeperEnvironment != null) {
            return;
        }
        String zkConnectStr = this.getZkConnectStr(environment);
        String zkRootPath = this.getZkRootPath(environment);
        Map<String, Object> source = new HashMap<>();
        source.put("spring.cloud.zookeeper.connectString", zkConnectStr);
        source.put("spring.cloud.zookeeper.discovery.root", zkRootPath);
        MapPropertySource propertySource = new MapPropertySource("soaServiceDiscoveryEnvironment", source);
        // addFirst gives these values the highest precedence, so the resolved connect string and
        // root override spring.cloud.zookeeper settings from other sources.
        environment.getPropertySources().addFirst(propertySource);
    }

    private String getZkConnectStr(ConfigurableEnvironment environment) {
        // Lookup order is the soa connectStr key, then connectString, then connect-string, then
        // ZkUtil's root connect string, and the first non-empty value wins; e.g. with only
        // connect-string=zk1:2181 set, the result is zk1:2181.
        String zkConnectStr = environment.getProperty("spring.cloud.soa.discovery.connectStr", "");
        if (StringUtils.isEmpty(zkConnectStr)) {
            zkConnectStr = environment.getProperty("spring.cloud.zookeeper.connectString", "");
            if (StringUtils.isEmpty(zkConnectStr)) {
                zkConnectStr = environment.getProperty("spring.cloud.zookeeper.connect-string", "");
                if (StringUtils.isEmpty(zkConnectStr)) {
                    zkConnectStr = ZkUtil.getRootZkConnectStr();
                }
            }
        }
        return zkConnectStr;
    }

    private String getZkRootPath(ConfigurableEnvironment environment) {
        // The root follows the same fallback: the soa root key, then
        // spring.cloud.zookeeper.discovery.root, else ZkUtil's default cloud root path.
        String zkRootPath = environment.getProperty("spring.cloud.soa.discovery.root", "");
        if (StringUtils.isEmpty(zkRootPath)) {
            zkRootPath = environment.getProperty("spring.cloud.zookeeper.discovery.root", "");
            if (StringUtils.isEmpty(zkRootPath)) {
                zkRootPath = environment.getProperty("spring.cloud.zookeeper.discovery.root", "");
                if (StringUtils.isEmpty(zkRootPath)) {
                    return ZkUtil.getDefaultCloudRootPath();
                }
            }
        }
        return zkRootPath;
    }

    @Override
    public void setEnvironmentProperties(ConfigurableEnvironment environment) {
        setZookeeperProperties(environment);
    }

    @Override
    public Map<String, String> getMetadata(Server server) {
        // The server must be a ZookeeperServer or the cast throws; a missing instance or payload
        // yields an empty map rather than null.
        ZookeeperServer zookeeperServer = (ZookeeperServer) server;
        ServiceInstance<ZookeeperInstance> instance = zookeeperServer.getInstance();
        if (instance != null && instance.getPayload() != null) {
            return instance.getPayload().getMetadata();
        }
        return Collections.emptyMap();
    }
}
