/*
 * Lets RestTemplate hand back 4xx and 5xx responses like any other response.
 */
package com.calnevel.cloud.osoa.rest;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * 4xx/5xx 响应不抛异常, 由 RestClientUtils 直接返回响应体文本
 */
public class CloudResponseErrorHandler extends DefaultResponseErrorHandler {

    @Override
    public boolean hasError(ClientHttpResponse response) {
        // Returns false for every status, so the parent's error handling never runs.
        return false;
    }
}
