/*
 * Checks that request headers captured by the servlet filters travel through a proxy call to the
 * provider. The test calls /relay, whose handler calls ContextClient. That call goes to
 * example-service at /context/seen, a handler in the same Relay class that echoes the system
 * context map and gray header data it sees. A second test runs GrayFilter and SystemContextFilter
 * directly on mock objects to show the context during the chain and its removal afterwards.
 */
package com.calvatro.soa.filter;

import com.calnevel.cloud.osoa.cloud.SoaSystemContext;
import com.calnevel.cloud.osoa.example.ExampleApplication;
import com.calnevel.cloud.osoa.starter.EnableSoaServiceClients;
import com.calvatro.soa.client.annotation.SoaServiceClient;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

@SpringBootTest(classes = {ExampleApplication.class, RequestContextTest.Relay.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RequestContextTest {

    // The client path context together with the method seen reaches the /context/seen handler
    // below.
    @SoaServiceClient(name = "example-service", path = "context")
    public interface ContextClient {
        Map<String, String> seen();
    }

    @Configuration
    @EnableSoaServiceClients(basePackageClasses = RequestContextTest.class)
    @RestController
    static class Relay {

        @Autowired
        private ContextClient contextClient;

        @GetMapping("/relay")
        public Map<String, String> relay() {
            return contextClient.seen();
        }

        @PostMapping(value = "/context/seen", produces = MediaType.APPLICATION_JSON_VALUE)
        public Map<String, String> seen() {
            // Reads the thread locals filled by the filters of this inbound call, so every value
            // here must have travelled in the proxy's request headers.
            Map<String, String> seen = new HashMap<>(SoaSystemContext.getContextMap());
            // Gray data is not in the context map, so it is copied in separately.
            seen.put("routeTag", GrayFilter.GRAY_HEADER_INFO_DATA.get().getRouteTag());
            seen.put("grayGroup", GrayFilter.GRAY_HEADER_INFO_DATA.get().getGrayGroup());
            return seen;
        }
    }

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    void incomingHeadersReachTheProviderOfAProxyCall() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("dy-route-tag", "blue");
        headers.add("gray-group", "g1");
        headers.add("companyId", "7");
        headers.add("ut", " AbC ");
        headers.add("channelCode", "wx");
        headers.add("x-forwarded-proto", "https");
        headers.add("System-Context", "{\"tenant\":\"t1\"}");

        Map<?, ?> seen = restTemplate.exchange("/relay", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();

        assertEquals("blue", seen.get("routeTag"));
        assertEquals("g1", seen.get("grayGroup"));
        assertEquals("7", seen.get("companyId"));
        // The ut header " AbC " arrives as UserTicket "abc", trimmed and lower-cased.
        assertEquals("abc", seen.get("UserTicket"));
        // channelCode is stored under head_channel_code.
        assertEquals("wx", seen.get("head_channel_code"));
        // x-forwarded-proto https becomes protocol "https:", with a trailing colon.
        assertEquals("https:", seen.get("protocol"));
        // The JSON in System-Context is spread into the map, so tenant arrives as its own key.
        assertEquals("t1", seen.get("tenant"));
    }

    @Test
    void contextHoldsTheDefaultCompanyDuringTheRequestAndIsClearedAfter() throws Exception {
        Map<String, String> during = new HashMap<>();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/any");
        request.addHeader("gray-group", "g2");
        // The inner chain runs inside both filters, so both thread locals are filled while it
        // executes.
        new GrayFilter("").doFilter(request, new MockHttpServletResponse(), (req, res) ->
                new SystemContextFilter("5").doFilter(req, res, (innerReq, innerRes) -> {
                    during.putAll(SoaSystemContext.getContextMap());
                    during.put("grayGroup", GrayFilter.GRAY_HEADER_INFO_DATA.get().getGrayGroup());
                }));

        assertEquals("5", during.get("companyId"));
        assertEquals("g2", during.get("grayGroup"));
        // After doFilter returns, both thread locals are null, so nothing carries over to the next
        // request on this thread.
        assertNull(SoaSystemContext.getContextMap());
        assertNull(GrayFilter.GRAY_HEADER_INFO_DATA.get());
    }
}
