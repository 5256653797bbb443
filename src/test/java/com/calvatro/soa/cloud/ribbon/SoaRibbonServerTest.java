/*
 * Exercises Ribbon server selection. SoaRibbonServer filters candidates by gray group, namespace
 * and weight, reading instance metadata through a DiscoverServer for Nacos or Consul.
 * RibbonServerUtils picks by weight unless a debug host-route system property is set, and the
 * auto-configuration picks the DiscoverServer from the registry settings. Selection is random, so
 * most checks draw many picks and compare the set of servers seen. The request's gray group lives
 * in a thread local on GrayFilter and is removed after each test, so it cannot leak into the next
 * one.
 */
package com.calvatro.soa.cloud.ribbon;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.calnevel.cloud.osoa.autoconfigure.PrepareAutoConfiguration;
import com.calvatro.soa.cloud.ribbon.discovery.ConsulDiscoverServer;
import com.calvatro.soa.cloud.ribbon.discovery.DiscoverServer;
import com.calvatro.soa.cloud.ribbon.discovery.NacosDiscoverServer;
import com.calvatro.soa.cloud.ribbon.util.RibbonServerUtils;
import com.calvatro.soa.filter.GrayFilter;
import com.ecwid.consul.v1.health.model.HealthService;
import com.netflix.loadbalancer.Server;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.cloud.consul.discovery.ConsulServer;
import org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoaRibbonServerTest {

    /**
     * Static counter that gives each fake instance its own port, so servers built with equal
     * metadata still have distinct host:port ids and count as two entries in a set.
     */
    private static int port = 9000;

    /**
     * Takes metadata as alternating key and value arguments; for example nacos("grayGroup", "g1")
     * yields an instance on localhost with metadata {grayGroup=g1}.
     */
    private static NacosServer nacos(String... metadata) {
        Instance instance = new Instance();
        instance.setIp("localhost");
        instance.setPort(port++);
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < metadata.length; i += 2) {
            map.put(metadata[i], metadata[i + 1]);
        }
        instance.setMetadata(map);
        return new NacosServer(instance);
    }

    /**
     * Collects the distinct picks over 200 draws. With two equally likely candidates, the chance
     * that one is never drawn is 2 × 0.5^200, so the set shows which servers are eligible, not how
     * often each is chosen.
     */
    private static Set<Server> chosen(SoaRibbonServer soaRibbonServer, List<Server> servers) {
        Set<Server> chosen = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            chosen.add(soaRibbonServer.chooseServer(servers));
        }
        return chosen;
    }

    @AfterEach
    void clearRequestGrayGroup() {
        GrayFilter.GRAY_HEADER_INFO_DATA.remove();
    }

    @Test
    void grayGroupPicksItsInstancesAndFallsBackToThoseWithoutGroup() {
        Server gray = nacos("grayGroup", "g1");
        Server plain = nacos();
        List<Server> servers = Arrays.asList(gray, plain);

        // With group g1, only the tagged instance is eligible. With g2 nothing matches, so
        // selection falls back to the untagged instance and the g1 instance stays out.
        assertEquals(Collections.singleton(gray), chosen(new SoaRibbonServer(new NacosDiscoverServer(), "g1", ""), servers));
        assertEquals(Collections.singleton(plain), chosen(new SoaRibbonServer(new NacosDiscoverServer(), "g2", ""), servers));
        SoaRibbonServer noGroup = new SoaRibbonServer(new NacosDiscoverServer(), "", "");
        // With no group configured, the tagged instance is still left out.
        assertEquals(Collections.singleton(plain), chosen(noGroup, servers));
        // the request's gray group comes before the configured one
        GrayFilter.GRAY_HEADER_INFO_DATA.set(new GrayFilter.GrayHeaderInfo(null, "G1"));
        // The header says G1 yet the g1 instance is chosen, so the group match ignores case.
        assertEquals(Collections.singleton(gray), chosen(noGroup, servers));
    }

    @Test
    void namespaceKeepsInstancesOfTheSameZoneOrGroupOrWithoutOne() {
        Server sameZone = nacos("zone", "ns1", "group", "other");
        Server sameGroup = nacos("group", "ns1");
        Server otherZone = nacos("zone", "ns2");
        Server none = nacos("weight", "10");
        SoaRibbonServer soaRibbonServer = new SoaRibbonServer(new NacosDiscoverServer(), "", "ns1");

        // Namespace ns1 may match either the zone key or the group key. sameZone qualifies by zone
        // even though its group differs, sameGroup qualifies by group, and none qualifies because
        // it carries neither key. otherZone is the only one dropped.
        assertEquals(new HashSet<>(Arrays.asList(sameZone, sameGroup, none)),
                chosen(soaRibbonServer, Arrays.asList(sameZone, sameGroup, otherZone, none)));
    }

    @Test
    void weightLeavesOutZeroAndReadsUnsetOrUnreadableAsTen() {
        SoaRibbonServer soaRibbonServer = new SoaRibbonServer(new NacosDiscoverServer(), "", "");
        Server zero = nacos("soa.client.metadata.weight", "0");
        Server unreadable = nacos("soa.client.metadata.weight", "x");
        Server unset = nacos();
        Server one = nacos("soa.client.metadata.weight", "1");
        Server another = nacos("soa.client.metadata.weight", "1");

        // Weight 0 removes an instance, while an unparsable weight and a missing one both leave
        // the instance eligible.
        assertEquals(new HashSet<>(Arrays.asList(unreadable, unset)), chosen(soaRibbonServer, Arrays.asList(zero, unreadable, unset)));
        // Two instances with weight 1 are both drawn, so a small weight is not treated like zero.
        assertEquals(new HashSet<>(Arrays.asList(one, another)), chosen(soaRibbonServer, Arrays.asList(one, another)));
    }

    @Test
    void ribbonServerUtilsChoosesByWeightUnlessAHostRouteIsSet() {
        Server zero = nacos("soa.client.metadata.weight", "0");
        Server ten = nacos("soa.client.metadata.weight", "10");
        RibbonServerUtils ribbonServerUtils = new RibbonServerUtils();
        for (int i = 0; i < 50; i++) {
            // Fifty draws guard against luck: a weight of 0 must lose every time to a weight of
            // 10.
            assertSame(ten, ribbonServerUtils.chooseServer(Arrays.asList(zero, ten)));
        }
        // Both servers are on localhost and match local.*, and the zero-weight one, listed first,
        // comes back. So once a route is set, weight no longer decides.
        System.setProperty(RibbonServerUtils.SOA_CLIENT_DEBUG_HOST_ROUTE, "local.*");
        try {
            assertSame(zero, ribbonServerUtils.chooseServer(Arrays.asList(zero, ten)));
        } finally {
            // Cleared in finally because a system property is JVM-wide and would steer every later
            // choice in this JVM.
            System.clearProperty(RibbonServerUtils.SOA_CLIENT_DEBUG_HOST_ROUTE);
        }
    }

    @Test
    void consulMetadataIsReadFromConsulServers() {
        // Builds a ConsulServer from a health entry with no checks, carrying grayGroup=g1 both as
        // a tag and as service meta.
        HealthService.Service service = new HealthService.Service();
        service.setId("provider-1");
        service.setService("provider");
        service.setAddress("localhost");
        service.setPort(9100);
        service.setTags(Collections.singletonList("grayGroup=g1"));
        service.setMeta(Collections.singletonMap("grayGroup", "g1"));
        HealthService healthService = new HealthService();
        healthService.setService(service);
        healthService.setChecks(Collections.emptyList());
        Server gray = new ConsulServer(healthService);
        Server plain = nacos();

        SoaRibbonServer soaRibbonServer = new SoaRibbonServer(new ConsulDiscoverServer(), "g1", "");
        // A single pick is enough here: with g1 configured, the untagged instance is ineligible
        // while a g1 instance exists.
        assertSame(gray, soaRibbonServer.chooseServer(Arrays.asList(gray, plain)));
    }

    @Test
    void discoverServerFollowsTheRegistrySettings() {
        WebApplicationContextRunner runner = new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(RibbonAutoConfiguration.class, PrepareAutoConfiguration.class));
        // With default settings the Nacos reader is chosen; turning Nacos discovery off and Consul
        // on switches it to Consul.
        runner.run(context -> assertTrue(context.getBean(DiscoverServer.class) instanceof NacosDiscoverServer));
        runner.withPropertyValues("spring.cloud.nacos.discovery.enabled=false", "spring.cloud.consul.discovery.enabled=true")
                .run(context -> assertTrue(context.getBean(DiscoverServer.class) instanceof ConsulDiscoverServer));
    }
}
