/*
 * Builds a Ribbon zone-aware load balancer whose server list is read from ZooKeeper through
 * Curator service discovery. buildLoadBalancerFromConfig opens a new Curator client and discovery
 * instance, stores both in fields and wires them into a ZookeeperServerList. destroy later closes
 * those same fields, discovery first and client second.
 */
package com.calvatro.soa.discovery;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.DummyPing;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.PollingServerListUpdater;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.netflix.loadbalancer.ZoneAwareLoadBalancer;
import com.calvatro.soa.DefaultServiceDiscovery;
import com.calvatro.soa.common.util.ZkUtil;

import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.details.InstanceSerializer;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.springframework.cloud.netflix.ribbon.ZonePreferenceServerListFilter;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.cloud.zookeeper.discovery.ZookeeperServerList;

/**
 * 默认集成zookeeper服务发现，
 * 采取调用zookeeper的ZookeeperServerList从zk上获取服务列表。
 */
public class ZookeeperDefaultServiceDiscovery implements DefaultServiceDiscovery {

    private org.apache.curator.x.discovery.ServiceDiscovery<ZookeeperInstance> serviceDiscovery;

    private CuratorFramework curatorFramework;

    @Override
    public ILoadBalancer buildLoadBalancerFromConfig(IClientConfig config, Map<String, Object> properties) throws Exception {
        // Rule and ping are initialised from the same client config as the other components;
        // DummyPing makes no network check, so servers are narrowed only by the rule and the zone
        // filter.
        ZoneAvoidanceRule rule = new ZoneAvoidanceRule();
        rule.initWithNiwsConfig(config);
        DummyPing ping = new DummyPing();
        ping.initWithNiwsConfig(config);

        curatorFramework = ZookeeperServiceDiscovery.getCuratorFramework();
        curatorFramework.start();
        InstanceSerializer<ZookeeperInstance> jsonInstanceSerializer = new JsonInstanceSerializer<>(ZookeeperInstance.class);

        // Root stays null when the map is null or has no root key; otherwise its value is turned
        // into text, e.g. {root=orders} gives the base path contactPath(default namespace,
        // "orders").
        String root = null;
        if (null != properties && properties.containsKey("root")) {
            root = properties.get("root").toString();
        }
        ServiceDiscoveryBuilder serviceDiscoveryBuilder = ServiceDiscoveryBuilder
                .builder(ZookeeperInstance.class)
                .basePath(ZkUtil.contactPath(ZkUtil.getDefaultZkNamespace(), root))
                .client(curatorFramework)
                .serializer(jsonInstanceSerializer);

        serviceDiscovery = serviceDiscoveryBuilder.build();
        // Discovery must be started before the server list is built on it, because the list
        // queries it for instances.
        serviceDiscovery.start();
        ZookeeperServerList serverList = new ZookeeperServerList(serviceDiscovery);
        serverList.initWithNiwsConfig(config);

        ZonePreferenceServerListFilter serverListFilter = new ZonePreferenceServerListFilter();
        serverListFilter.initWithNiwsConfig(config);

        // PollingServerListUpdater refreshes the server list from ZooKeeper on a timer driven by
        // the same config.
        return new ZoneAwareLoadBalancer(config, rule, ping, serverList, serverListFilter, new PollingServerListUpdater(config));
    }

    @Override
    public void destroy() {
        if (serviceDiscovery != null) {
            // A failure while closing discovery is swallowed, so the Curator client below is still
            // closed.
            try {
                serviceDiscovery.close();
            } catch (Exception ignore) {
            }
        }
        if (curatorFramework != null) {
            curatorFramework.close();
        }
    }
}
