/*
 * Builds a Ribbon zone-aware load balancer whose server list comes from Curator service discovery
 * over ZooKeeper, and closes those ZooKeeper resources later. buildLoadBalancerFromConfig starts a
 * Curator client and a discovery instance and keeps both in fields. It feeds the discovery into a
 * ZookeeperServerList that a PollingServerListUpdater refreshes. destroy closes the same fields,
 * so before any build both are null and it does nothing.
 */
package com.calvatro.soa;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.DummyPing;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.PollingServerListUpdater;
import com.netflix.loadbalancer.ZoneAvoidanceRule;
import com.netflix.loadbalancer.ZoneAwareLoadBalancer;
import com.calvatro.soa.common.util.ZkUtil;

import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.springframework.cloud.netflix.ribbon.ZonePreferenceServerListFilter;
import org.springframework.cloud.zookeeper.discovery.ZookeeperInstance;
import org.springframework.cloud.zookeeper.discovery.ZookeeperServerList;

public class ZookeeperServiceDiscovery implements DefaultServiceDiscovery {
    private ServiceDiscovery<ZookeeperInstance> serviceDiscovery;
    private CuratorFramework curatorFramework;

    @SuppressWarnings("unchecked")
    public ILoadBalancer buildLoadBalancerFromConfig(IClientConfig config, Map<String, Object> properties) throws Exception {
        ZoneAvoidanceRule rule = new ZoneAvoidanceRule();
        rule.initWithNiwsConfig(config);
        DummyPing ping = new DummyPing();
        ping.initWithNiwsConfig(config);
        // Session and connection timeouts are both 150000 ms (150 s), and retries back off
        // exponentially from a 1500 ms base sleep.
        curatorFramework = CuratorFrameworkFactory.newClient(ZkUtil.getDefaultRootZkConnectStr(), 150000, 150000, new ExponentialBackoffRetry(1500, Integer.MAX_VALUE));
        // The client must be started before the discovery instance built on it is started below.
        curatorFramework.start();
        JsonInstanceSerializer serializer = new JsonInstanceSerializer(ZookeeperInstance.class);
        String root = null;
        // An optional "root" property selects a sub-path under the default namespace, and any
        // value is used as its string form; a null map or a missing key leaves root null.
        if(null != properties && properties.containsKey("root")){
            root = properties.get("root").toString();
        }
        ServiceDiscoveryBuilder serviceDiscoveryBuilder = ServiceDiscoveryBuilder.builder(ZookeeperInstance.class)
        		.basePath(ZkUtil.contactPath(ZkUtil.getDefaultZkNamespace(),root))
        		.client(curatorFramework)
        		.serializer(serializer);
        this.serviceDiscovery = serviceDiscoveryBuilder.build();
        this.serviceDiscovery.start();
        // The server list reads instances from the already started discovery.
        ZookeeperServerList serverList = new ZookeeperServerList(this.serviceDiscovery);
        serverList.initWithNiwsConfig(config);
        ZonePreferenceServerListFilter serverListFilter = new ZonePreferenceServerListFilter();
        serverListFilter.initWithNiwsConfig(config);
        return new ZoneAwareLoadBalancer(config, rule, ping, serverList, serverListFilter, new PollingServerListUpdater(config));
    }

    /**
     * Closes discovery before the Curator client it uses; an exception from the discovery close is
     * ignored, so the client is still closed.
     */
    public void destroy() {
        if (this.serviceDiscovery != null) {
            try {
                this.serviceDiscovery.close();
            } catch (Exception e) {
            }
        }
        if (this.curatorFramework != null) {
            this.curatorFramework.close();
        }

    }
}
