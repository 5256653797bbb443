/*
 * Test endpoint reached by GreetingClient.greet.
 */
package com.calnevel.cloud.osoa.example;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 作为远程服务应答 GreetingClient 的路径
 */
@RestController
public class GreetingController {

    @PostMapping(value = "/greeting/greet", produces = MediaType.APPLICATION_JSON_VALUE)
    public Greeting greet(@RequestBody Greeting greeting) {
        // Text "hi" comes back as "Hello, hi", and a missing text gives "Hello, null".
        return new Greeting("Hello, " + greeting.getText());
    }
}
