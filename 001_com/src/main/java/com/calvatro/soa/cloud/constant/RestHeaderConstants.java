package com.calvatro.soa.cloud.constant;

import java.util.Collections;

import org.springframework.http.HttpHeaders;

public class RestHeaderConstants {

    public static final HttpHeaders DEFAULT_HEADER = defaultHeader();

    private static HttpHeaders defaultHeader() {
        HttpHeaders headers = new HttpHeaders();
        headers.put("Use-Customer-Param-Resolve", Collections.singletonList(Boolean.TRUE.toString()));
        headers.put("Rpc-Request", Collections.singletonList(Boolean.TRUE.toString()));
        headers.put("Content-Type",Collections.singletonList("application/json;charset=UTF-8"));
        return headers;
    }

}
