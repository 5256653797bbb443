/*
 * Boots a small application with the Dubbo gray JSON call enabled for the example package, plus
 * the greeting controller. It checks that a proxy call reaches the controller and that a pool
 * placeholder resolves alongside a Boot property. Apart from that, it calls the bean registrar
 * directly to see that basePackageClasses becomes the scan path of the provider bean definition.
 */
package com.calvatro.soa.dubbo.spring.boot;

import com.calnevel.cloud.osoa.example.Greeting;
import com.calnevel.cloud.osoa.example.GreetingClient;
import com.calnevel.cloud.osoa.example.GreetingController;
import com.calvatro.soa.dubbo.spring.boot.annotation.EnableDubboGrayJsonCall;
import com.calvatro.soa.dubbo.spring.boot.configuration.DubboJsonCallGrayBeanRegistrar;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.SimpleBeanDefinitionRegistry;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.core.type.AnnotationMetadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

@SpringBootTest(classes = DubboGrayJsonCallTest.DubboApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class DubboGrayJsonCallTest {

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableDubboGrayJsonCall(baseScanPackage = "com.calnevel.cloud.osoa.example")
    @Import(GreetingController.class)
    static class DubboApplication {

        /**
         * Mixes a pool placeholder with a Boot property; the expected text is "pool from
         * osoa-example", so both sources must resolve.
         */
        @Value("${greeting.word} from ${spring.application.name}")
        private String word;
    }

    /**
     * Never started; only its annotation is read by the registrar test.
     */
    @EnableDubboGrayJsonCall(basePackageClasses = GreetingClient.class)
    static class ScanByClass {
    }

    @Autowired
    private GreetingClient greetingClient;

    @Autowired
    private DubboApplication application;

    @Test
    void proxyCallsReachTheProviderAndPoolPlaceholdersAreResolved() {
        assertEquals("pool from osoa-example", application.word);
        assertEquals("Hello, dubbo", greetingClient.greet(new Greeting("dubbo")).getText());
    }

    @Test
    void basePackageClassesGiveThePackagesToScan() {
        SimpleBeanDefinitionRegistry registry = new SimpleBeanDefinitionRegistry();
        // The registrar runs against a plain registry with no context, and the test inspects the
        // first definition it registered.
        new DubboJsonCallGrayBeanRegistrar().registerBeanDefinitions(AnnotationMetadata.introspect(ScanByClass.class), registry);
        BeanDefinition provider = registry.getBeanDefinition(registry.getBeanDefinitionNames()[0]);
        // The package of GreetingClient becomes the baseScanPath property value.
        assertEquals("com.calnevel.cloud.osoa.example", provider.getPropertyValues().get("baseScanPath"));
    }
}
