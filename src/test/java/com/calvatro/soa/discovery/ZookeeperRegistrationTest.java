/*
 * Starts an in-process ZooKeeper for the whole class and publishes its address as a system
 * property. The first test boots the example application with soa discovery and checks that Spring
 * Cloud ZooKeeper and both ZooKeeper load-balancer discoveries see its registration, with gray
 * group and context path metadata, and that the instance node goes away on shutdown. The second
 * test checks the environment settings that point Spring Cloud ZooKeeper at the same server and
 * root.
 */
package com.calvatro.soa.discovery;

import com.calnevel.cloud.osoa.example.ExampleApplication;
import com.calvatro.soa.DefaultServiceDiscovery;
import com.calvatro.soa.common.util.ZkUtil;
import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.zookeeper.discovery.ZookeeperDiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.StandardEnvironment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ZookeeperRegistrationTest {

    /**
     * Shared by both tests; the address property is cleared before the server closes.
     */
    private static TestingServer zookeeper;

    @BeforeAll
    static void startZookeeper() throws Exception {
        zookeeper = new TestingServer();
        System.setProperty(ZkUtil.ZK_SERVER_ADDR_KEY, zookeeper.getConnectString());
    }

    @AfterAll
    static void stopZookeeper() throws Exception {
        System.clearProperty(ZkUtil.ZK_SERVER_ADDR_KEY);
        zookeeper.close();
    }

    /**
     * Builds a load balancer for client zk-registered, the application's name, and requires
     * exactly one server, so a stray second registration fails here.
     */
    private static Server onlyServer(DefaultServiceDiscovery discovery) throws Exception {
        ILoadBalancer loadBalancer = discovery.buildLoadBalancerFromConfig(
                DefaultClientConfigImpl.getClientConfigWithDefaultValues("zk-registered"), Collections.emptyMap());
        List<Server> servers = loadBalancer.getAllServers();
        assertEquals(1, servers.size());
        return servers.get(0);
    }

    @Test
    void applicationRegistersWhereTheLoadBalancersLookAndLeavesOnShutdown() throws Exception {
        ConfigurableApplicationContext application = new SpringApplicationBuilder(ExampleApplication.class).run(
                "--spring.application.name=zk-registered", "--spring.cloud.soa.discovery.enabled=true",
                "--spring.cloud.zookeeper.enabled=true", "--spring.cloud.soa.discovery.host=127.0.0.1",
                "--spring.cloud.soa.discovery.metadata.grayGroup=g1", "--server.servlet.context-path=/ctx");
        // The application's random port is what tells its registration apart.
        int port = Integer.parseInt(application.getEnvironment().getProperty("local.server.port"));
        // Spring Cloud ZooKeeper looks at the same address and root
        assertEquals(port, application.getBean(ZookeeperDiscoveryClient.class).getInstances("zk-registered").get(0).getPort());

        ZookeeperDefaultServiceDiscovery discovery = new ZookeeperDefaultServiceDiscovery();
        Server server = onlyServer(discovery);
        assertEquals("127.0.0.1:" + port, server.getHostPort());
        Map<String, String> metadata = new ZookeeperServiceDiscovery().getMetadata(server);
        assertEquals("g1", metadata.get("grayGroup"));
        // The servlet context path is published as contextPath metadata, leading slash included.
        assertEquals("/ctx", metadata.get("contextPath"));
        discovery.destroy();

        // The root-package discovery class must find the same single registration.
        com.calvatro.soa.ZookeeperServiceDiscovery rootDiscovery = new com.calvatro.soa.ZookeeperServiceDiscovery();
        assertEquals(port, onlyServer(rootDiscovery).getPort());
        rootDiscovery.destroy();

        application.close();
        try (CuratorFramework curator = ZookeeperServiceDiscovery.getCuratorFramework()) {
            curator.start();
            // getChildren throws on a missing node, so the service node still exists here; what
            // the assertion shows is that no instance is left under it.
            assertTrue(curator.getChildren().forPath(ZkUtil.getDefaultCloudRootPath() + "/zk-registered").isEmpty());
        }
    }

    @Test
    void environmentPointsSpringCloudZookeeperAtTheSameAddressAndRoot() {
        StandardEnvironment environment = new StandardEnvironment();
        new ZookeeperServiceDiscovery().setEnvironmentProperties(environment);
        assertEquals(zookeeper.getConnectString(), environment.getProperty("spring.cloud.zookeeper.connectString"));
        // The discovery root is set to ZkUtil's cloud root, so both sides read the same tree.
        assertEquals(ZkUtil.getCloudRootPath(null), environment.getProperty("spring.cloud.zookeeper.discovery.root"));
    }
}
