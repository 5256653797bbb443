/*
 * Runs the annotation proxy provider without a Spring context. afterPropertiesSet scans the
 * example client package and keeps each proxy in the provider's own map, keyed by bean name, where
 * getBean and getRegisterBeans read it.
 */
package com.calvatro.soa.client.annotation.provider;

import com.calnevel.cloud.osoa.example.GreetingClient;
import com.calvatro.soa.client.annotation.SoaServiceClient;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoaAnnotationProxyClientProviderTest {

    /**
     * Claims the same bean name that the scan gives GreetingClient.
     */
    @SoaServiceClient(name = "example-service", beanNames = "soaServiceClient.greetingClient")
    interface OtherClient {
        String other();
    }

    @Test
    void outsideSpringTheProxiesStayInLocalMemory() throws Exception {
        SoaAnnotationProxyClientProvider provider = new SoaAnnotationProxyClientProvider();
        provider.setBaseScanPath(GreetingClient.class.getPackage().getName());
        provider.afterPropertiesSet();

        assertTrue(provider.getBean("soaServiceClient.greetingClient") instanceof GreetingClient);
        assertTrue(provider.getRegisterBeans().containsKey("soaServiceClient.greetingClient"));
        // The name is already registered, so analysing this interface after the scan must throw
        // instead of replacing the greeting proxy.
        assertThrows(IllegalStateException.class, () -> provider.analyseClass(OtherClient.class));
    }
}
