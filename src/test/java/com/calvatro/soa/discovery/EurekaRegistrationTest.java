package com.calvatro.soa.discovery;

import com.calnevel.cloud.osoa.example.ExampleApplication;
import com.calvatro.soa.common.util.ZkUtil;

import org.apache.curator.test.TestingServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.ConfigurableApplicationContext;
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

    private static final String EUREKA_ADDRESS_KEY = "osoa.discovery.eureka.serverAddr";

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
            String eurekaAddress = "http://127.0.0.1:" + eureka.getEnvironment().getProperty("local.server.port") + "/eureka/";
            System.setProperty(EUREKA_ADDRESS_KEY, eurekaAddress);
            System.setProperty(ZkUtil.ZK_SERVER_ADDR_KEY, zookeeper.getConnectString());

            ConfigurableApplicationContext application = new SpringApplicationBuilder(ExampleApplication.class).run(
                    "--spring.application.name=eureka-registered", "--spring.cloud.soa.discovery.enabled=true",
                    "--spring.cloud.soa.discovery.host=127.0.0.1", "--spring.cloud.soa.discovery.metadata.grayGroup=g1");
            String registered = registeredApplication(eurekaAddress);
            assertTrue(registered.contains("\"port\":{\"$\":" + application.getEnvironment().getProperty("local.server.port")), registered);
            assertTrue(registered.contains("\"grayGroup\":\"g1\""), registered);

            application.close();
            assertThrows(HttpClientErrorException.NotFound.class, () -> registeredApplication(eurekaAddress));
        }
    }

    @Test
    void environmentPointsTheEurekaClientAtTheAddressWithoutItsOwnRegistration() {
        System.setProperty(EUREKA_ADDRESS_KEY, "http://127.0.0.1:1/eureka/");
        StandardEnvironment environment = new StandardEnvironment();
        new EurekaServiceDiscovery().setEnvironmentProperties(environment);
        assertEquals("http://127.0.0.1:1/eureka/", environment.getProperty("eureka.client.serviceUrl.defaultZone"));
        assertEquals("false", environment.getProperty("eureka.client.registerWithEureka"));
    }

    @Test
    void missingAddressIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new EurekaServiceDiscovery().setEnvironmentProperties(new StandardEnvironment()));
    }
}
