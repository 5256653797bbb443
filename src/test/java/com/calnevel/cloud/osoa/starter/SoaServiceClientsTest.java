package com.calnevel.cloud.osoa.starter;

import com.calnevel.cloud.osoa.example.ExampleApplication;
import com.calnevel.cloud.osoa.example.Greeting;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.util.DigestUtils;
import org.springframework.web.client.ResourceAccessException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SpringBootTest(classes = {ExampleApplication.class, SoaServiceClientsTest.Clients.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class SoaServiceClientsTest {

    @Configuration
    @EnableSoaServiceClients(basePackageClasses = ProviderClient.class)
    @Import(ProviderController.class)
    public static class Clients {
    }

    @Autowired
    private ProviderClient providerClient;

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
    void getCallBuildsTheQueryStringFromParameterNames() {
        assertEquals("ann is 7", providerClient.query("ann", 7));
    }

    @Test
    void overloadedMethodGoesToTheMd5OfItsSignature() {
        String stringPath = DigestUtils.md5DigestAsHex("find(java.lang.String)".getBytes(StandardCharsets.UTF_8));
        String integerPath = DigestUtils.md5DigestAsHex("find(java.lang.Integer)".getBytes(StandardCharsets.UTF_8));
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
        assertEquals("conflict body", providerClient.fail());
    }

    @Test
    void methodTimeoutWinsAndClassTimeoutAppliesWhenTheMethodSetsNone() {
        assertEquals("slow done", providerClient.slowWithLongerTimeout());
        assertThrows(ResourceAccessException.class, () -> providerClient.slowWithShortTimeout());
        assertThrows(ResourceAccessException.class, () -> providerClient.slow());
    }

    @Test
    void specificVersionRefusesOtherVersions() {
        assertThrows(UnsupportedOperationException.class, () -> versionedV1.onlyInV2());
        assertEquals("v2", versionedV2.onlyInV2());
    }
}
