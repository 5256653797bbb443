/*
 * Test client for example-service under path greeting; GreetingController answers its greet call.
 */
package com.calnevel.cloud.osoa.example;

import com.calvatro.soa.client.annotation.SoaServiceClient;

@SoaServiceClient(name = "example-service", path = "greeting")
public interface GreetingClient {

    Greeting greet(Greeting greeting);
}
