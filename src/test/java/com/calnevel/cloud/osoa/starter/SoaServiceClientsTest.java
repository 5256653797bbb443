/*
 * Starts the example application on a random port with the test's own client configuration, so the
 * clients call this same server through load balancing. Each test drives a ProviderClient or
 * VersionedClient proxy, or a plain RestTemplate, against ProviderController and checks the exact
 * reply or exception.
 */
package com.calnevel.cloud.osoa.starter;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.calnevel.cloud.osoa.example.ExampleApplication;
import com.calnevel.cloud.osoa.example.Greeting;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.ServerList;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.loadbalancer.LoadBalancerInterceptor;
import org.springframework.cloud.netflix.ribbon.RibbonClient;
import org.springframework.cloud.netflix.ribbon.StaticServerList;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.env.Environment;
import org.springframework.util.DigestUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SpringBootTest(classes = {ExampleApplication.class, SoaServiceClientsTest.Clients.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class SoaServiceClientsTest {

    // Enables client proxies for ProviderClient's package, adds ProviderController as the remote
    // side, and gives weighted-service its own Ribbon server list.
    @Configuration
    @EnableSoaServiceClients(basePackageClasses = ProviderClient.class)
    @Import(ProviderController.class)
    @RibbonClient(name = "weighted-service", configuration = WeightedServers.class)
    public static class Clients {

        /**
         * A plain RestTemplate carrying only the osoaRibbonInterceptor bean, used to check that
         * this interceptor alone routes weighted-service calls.
         */
        @Bean
        public RestTemplate ownRestTemplate(@Qualifier("osoaRibbonInterceptor") LoadBalancerInterceptor osoaRibbonInterceptor) {
            RestTemplate restTemplate = new RestTemplate();
            restTemplate.getInterceptors().add(osoaRibbonInterceptor);
            return restTemplate;
        }
    }

    /**
     * 本应用的端口, 以及一个权重为 0 且无人监听的实例
     */
    public static class WeightedServers {

        @Bean
        public ServerList<Server> ribbonServerList(Environment environment) {
            // local.server.port is the random port the test server got. Port 1, with weight "0",
            // has no listener, so any call sent there fails.
            return new StaticServerList<>(server(environment.getProperty("local.server.port", Integer.class), "10"), server(1, "0"));
        }

        private static Server server(int port, String weight) {
            Instance instance = new Instance();
            instance.setIp("localhost");
            instance.setPort(port);
            // The weight travels as Nacos instance metadata under this key.
            instance.setMetadata(Collections.singletonMap("soa.client.metadata.weight", weight));
            return new NacosServer(instance);
        }
    }

    @Autowired
    @Qualifier("ownRestTemplate")
    private RestTemplate ownRestTemplate;

    @Autowired
    private ProviderClient providerClient;

    // Two VersionedClient beans picked by qualifier; the test expects each one to put its own
    // version in the path.
    @Autowired
    @Qualifier("versionedV1")
    private VersionedClient versionedV1;

    @Autowired
    @Qualifier("versionedV2")
    private VersionedClient versionedV2;

    @Test
    void postCallReturnsTheProvidersObject() {
        assertEquals("echo hi", providerClient.echo(new Greeting("hi")).getText());
    }

    @Test
    void ownRestTemplateWithTheOsoaRibbonInterceptorGoesWhereSoaRibbonServerChooses() {
        // Ten rounds, and the test expects none of the calls to go to the weight-0 instance.
        for (int i = 0; i < 10; i++) {
            assertEquals("ann is 7", ownRestTemplate.getForObject("http://weighted-service/provider/query?name=ann&age=7", String.class));
        }
    }

    @Test
    void getCallBuildsTheQueryStringFromParameterNames() {
        assertEquals("ann is 7", providerClient.query("ann", 7));
        // The characters &, = and # must be encoded, or the server would read a different name.
        assertEquals("a&b=c#d is 7", providerClient.query("a&b=c#d", 7));
    }

    @Test
    void defaultMethodRunsItsOwnBodyOnTheProxy() {
        assertEquals("ann is 18", providerClient.queryAdult("ann"));
    }

    @Test
    void overloadedMethodGoesToTheMd5OfItsSignature() {
        // These signatures carry no class name. The MD5 of "find(java.lang.String)" is the path,
        // and ProviderController.other echoes it back.
        String stringPath = DigestUtils.md5DigestAsHex("find(java.lang.String)".getBytes(StandardCharsets.UTF_8));
        String integerPath = DigestUtils.md5DigestAsHex("find(java.lang.Integer)".getBytes(StandardCharsets.UTF_8));
        // The String argument arrives as the JSON string "a" with its quotes, and the Integer
        // arrives as 1.
        assertEquals(stringPath + " \"a\"", providerClient.find("a"));
        assertEquals(integerPath + " 1", providerClient.find(1));
    }

    @Test
    void serviceVersionsGiveOneBeanEachWithTheVersionInThePath() {
        assertEquals("v1", versionedV1.version());
        assertEquals("v2", versionedV2.version());
    }

    @Test
    void errorReplyComesBackAsItsBodyText() {
        // The 409 reply is expected to come back as its body text instead of throwing.
        assertEquals("conflict body", providerClient.fail());
    }

    @Test
    void methodTimeoutWinsAndClassTimeoutAppliesWhenTheMethodSetsNone() {
        // 5000 ms outlasts the one-second sleep. The 100 ms method timeout and the 500 ms class
        // timeout do not, and each surfaces as a ResourceAccessException.
        assertEquals("slow done", providerClient.slowWithLongerTimeout());
        assertThrows(ResourceAccessException.class, () -> providerClient.slowWithShortTimeout());
        assertThrows(ResourceAccessException.class, () -> providerClient.slow());
    }

    @Test
    void specificVersionRefusesOtherVersions() {
        // The test expects the v1 bean to refuse onlyInV2 with UnsupportedOperationException, and
        // the v2 bean to call it.
        assertThrows(UnsupportedOperationException.class, () -> versionedV1.onlyInV2());
        assertEquals("v2", versionedV2.onlyInV2());
    }
}
