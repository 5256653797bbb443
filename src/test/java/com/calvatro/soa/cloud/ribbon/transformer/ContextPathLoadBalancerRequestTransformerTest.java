/*
 * Checks that the request transformer puts the instance's contextPath and cloudContextPath
 * metadata between the host and the original path, keeping the query string.
 */
package com.calvatro.soa.cloud.ribbon.transformer;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.loadbalancer.ServiceRequestWrapper;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.InterceptingClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ContextPathLoadBalancerRequestTransformerTest {

    @Test
    void contextPathsOfTheInstanceGoIntoTheUrl() throws Exception {
        // An intercepting request with no interceptors serves only as a request whose URI the
        // transformer can replace; the assertion reads that same object afterwards.
        HttpRequest request = new InterceptingClientHttpRequestFactory(new SimpleClientHttpRequestFactory(), Collections.emptyList())
                .createRequest(new URI("http://provider/greeting/greet?a=1"), HttpMethod.POST);
        Map<String, String> metadata = new HashMap<>();
        metadata.put("contextPath", "ctx");
        metadata.put("cloudContextPath", "/cloud");
        DefaultServiceInstance instance = new DefaultServiceInstance("1", "provider", "localhost", 8080, false, metadata);

        new ContextPathLoadBalancerRequestTransformer().transformRequest(new ServiceRequestWrapper(request, instance, null), instance);

        // ctx had no leading slash and /cloud had one, yet each comes out as a single segment, in
        // that order, ahead of /greeting/greet.
        assertEquals("http://provider/ctx/cloud/greeting/greet?a=1", request.getURI().toString());
    }
}
