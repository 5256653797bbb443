/*
 * Tests Eureka registration. An embedded Eureka server is started, the example application
 * registers with it through soa discovery, and the registry is read over REST before and after the
 * application shuts down. Another test runs a bare HTTP server that counts heartbeat PUTs, stops
 * it across the first heartbeat and restarts it on the same port to see that heartbeats go on. The
 * registry and ZooKeeper addresses travel as JVM system properties, cleared after each test.
 */
package com.calvatro.soa.discovery;

import com.calnevel.cloud.osoa.example.ExampleApplication;
import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.common.util.ZkUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.test.TestingServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EurekaRegistrationTest {

    /**
     * Tests append apps/NAME to this value, so it must end in /eureka/.
     */
    private static final String EUREKA_ADDRESS_KEY = "osoa.discovery.eureka.serverAddr";

    /**
     * Minimal Boot application that becomes a Eureka server when run.
     */
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableEurekaServer
    static class EurekaServer {
    }

    @AfterEach
    void clearAddress() {
        System.clearProperty(EUREKA_ADDRESS_KEY);
        System.clearProperty(ZkUtil.ZK_SERVER_ADDR_KEY);
    }

    /**
     * Eureka stores application names in upper case, so eureka-registered is looked up as
     * EUREKA-REGISTERED. Once the application is gone, the call throws
     * HttpClientErrorException.NotFound.
     */
    private static String registeredApplication(String eurekaAddress) {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(java.util.Collections.singletonList(MediaType.APPLICATION_JSON));
        return new RestTemplate().exchange(eurekaAddress + "apps/EUREKA-REGISTERED", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    @Test
    void applicationAppearsInTheEurekaRegistryAndIsGoneAfterShutdown() throws Exception {
        // ZookeeperAutoConfiguration's CuratorFramework connects to ZooKeeper whenever soa discovery is on
        try (TestingServer zookeeper = new TestingServer();
             ConfigurableApplicationContext eureka = new SpringApplicationBuilder(EurekaServer.class).run(
                "--spring.application.name=eureka-server", "--eureka.client.enabled=true", "--eureka.client.register-with-eureka=false",
                "--eureka.client.fetch-registry=false", "--eureka.server.use-read-only-response-cache=false",
                "--spring.cloud.service-registry.auto-registration.enabled=false")) {
            // The server's random port is read back from local.server.port to build the address.
            String eurekaAddress = "http://127.0.0.1:" + eureka.getEnvironment().getProperty("local.server.port") + "/eureka/";
            System.setProperty(EUREKA_ADDRESS_KEY, eurekaAddress);
            System.setProperty(ZkUtil.ZK_SERVER_ADDR_KEY, zookeeper.getConnectString());

            ConfigurableApplicationContext application = new SpringApplicationBuilder(ExampleApplication.class).run(
                    "--spring.application.name=eureka-registered", "--spring.cloud.soa.discovery.enabled=true",
                    "--spring.cloud.soa.discovery.host=127.0.0.1", "--spring.cloud.soa.discovery.metadata.grayGroup=g1");
            // This is read right after startup. That works only because the server runs with its
            // read-only response cache off, so reads see the live registry.
            String registered = registeredApplication(eurekaAddress);
            // Eureka's JSON writes the port as {"$":port,...}, so this shows the registered port
            // is the application's own.
            assertTrue(registered.contains("\"port\":{\"$\":" + application.getEnvironment().getProperty("local.server.port")), registered);
            // Metadata given under spring.cloud.soa.discovery.metadata ends up in the Eureka
            // instance metadata.
            assertTrue(registered.contains("\"grayGroup\":\"g1\""), registered);

            // Closing the context deregisters, so the next lookup must get a 404.
            application.close();
            assertThrows(HttpClientErrorException.NotFound.class, () -> registeredApplication(eurekaAddress));
        }
    }

    /**
     * Answers every /eureka/ request with 204 and no body, and counts only PUTs, which Eureka uses
     * for heartbeats. Passing port 0 asks for a free port.
     */
    private static HttpServer countingHeartbeats(int port, AtomicInteger heartbeats) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/eureka/", exchange -> {
            if ("PUT".equals(exchange.getRequestMethod())) {
                heartbeats.incrementAndGet();
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    void heartbeatsGoOnAfterOneFails() throws Exception {
        AtomicInteger heartbeats = new AtomicInteger();
        HttpServer eureka = countingHeartbeats(0, heartbeats);
        // The chosen port is kept so the restarted server can bind the same one.
        int port = eureka.getAddress().getPort();
        System.setProperty(EUREKA_ADDRESS_KEY, "http://127.0.0.1:" + port + "/eureka/");
        DiscoveryClientProperties properties = new DiscoveryClientProperties();
        properties.setHost("127.0.0.1");
        GenericApplicationContext context = new GenericApplicationContext();
        EurekaServiceDiscovery discovery = new EurekaServiceDiscovery();
        // Registers without Spring Boot, which sets up the heartbeats tested below.
        discovery.registerService(context, properties);
        // the registry is unreachable when the first heartbeat is due, 3 seconds after registration
        eureka.stop(0);
        // Sleeps past the first heartbeat so that it has already failed before the server comes
        // back.
        Thread.sleep(5000);
        eureka = countingHeartbeats(port, heartbeats);
        try {
            // the next one is due 30 seconds after the first
            for (int i = 0; i < 80 && heartbeats.get() == 0; i++) {
                // Polls for up to 80 × 500 ms = 40 s, enough for the second heartbeat, due about
                // 33 s after registration.
                Thread.sleep(500);
            }
            // Exactly one: the failed first attempt was never counted, and the loop stops as soon
            // as the second arrives.
            assertEquals(1, heartbeats.get());
        } finally {
            // Runs even when the assertion fails, so registration and server are torn down either
            // way.
            discovery.deregisterService(context, properties);
            eureka.stop(0);
        }
    }

    @Test
    void environmentPointsTheEurekaClientAtTheAddressWithoutItsOwnRegistration() {
        // Port 1 is only a value to be copied; nothing connects to it.
        System.setProperty(EUREKA_ADDRESS_KEY, "http://127.0.0.1:1/eureka/");
        StandardEnvironment environment = new StandardEnvironment();
        new EurekaServiceDiscovery().setEnvironmentProperties(environment);
        assertEquals("http://127.0.0.1:1/eureka/", environment.getProperty("eureka.client.serviceUrl.defaultZone"));
        assertEquals("false", environment.getProperty("eureka.client.registerWithEureka"));
    }

    @Test
    void missingAddressIsRefused() {
        // @AfterEach has cleared the property, so this runs with no address at all.
        assertThrows(IllegalArgumentException.class, () -> new EurekaServiceDiscovery().setEnvironmentProperties(new StandardEnvironment()));
    }
}
