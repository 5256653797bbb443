/*
 * Boots the example application on a random port, together with the clients from
 * SoaServiceClientsTest, with tracing switched on. It checks that proxy calls give the same
 * results they give untraced: a normal greeting, an error body returned as text, and an
 * IllegalArgumentException with the exact message when the error has no body.
 */
package com.calnevel.cloud.osoa.trace;

import com.calnevel.cloud.osoa.example.ExampleApplication;
import com.calnevel.cloud.osoa.example.Greeting;
import com.calnevel.cloud.osoa.example.GreetingClient;
import com.calnevel.cloud.osoa.starter.ProviderClient;
import com.calnevel.cloud.osoa.starter.SoaServiceClientsTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

@SpringBootTest(classes = {ExampleApplication.class, SoaServiceClientsTest.Clients.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "dayu.soa.trace.enable=true")
class TraceTest {

    @Autowired
    private GreetingClient greetingClient;

    @Autowired
    private ProviderClient providerClient;

    @Test
    void tracedCallsReturnWhatUntracedOnesDo() {
        // Checks the premise first: if the property had not flipped the static switch, the rest
        // would only exercise the untraced path.
        assertTrue(TraceSwitch.isEnable());
        assertEquals("Hello, trace", greetingClient.greet(new Greeting("trace")).getText());
        assertEquals("conflict body", providerClient.fail());
        IllegalArgumentException noBody = assertThrows(IllegalArgumentException.class, () -> providerClient.failWithoutBody());
        assertEquals("response body byte array 不能为null", noBody.getMessage());
    }
}
