/*
 * Builds the HTTP headers for a JSON request that carries the two custom CloudConstants flags,
 * both set to "true". The headers are offered both as a shared constant and as a factory method.
 */
package com.calvatro.soa.cloud.constant;

import java.util.Collections;

import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public class RestHeaderConstants {

    /**
     * This single instance is built when the class loads and is shared by every user of it.
     * defaultHeader() builds a separate new instance on each call.
     */
    public static final HttpHeaders DEFAULT_HEADER = defaultHeader();

    public static HttpHeaders defaultHeader(){
        HttpHeaders headers = new HttpHeaders();
        headers.put(CloudConstants.USE_CUSTOMER_PARAM_RESOLVE, Collections.singletonList(Boolean.TRUE.toString()));
        headers.put(CloudConstants.RPC_REQUEST, Collections.singletonList(Boolean.TRUE.toString()));
        // The Content-Type is set to application/json with a UTF-8 charset.
        headers.put(HttpHeaders.CONTENT_TYPE, Collections.singletonList(MediaType.APPLICATION_JSON_UTF8_VALUE));
        return headers;
    }
}
