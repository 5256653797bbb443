/*
 * Collapses runs of slashes, so "svc//api///get" becomes "svc/api/get", then prepends the scheme,
 * whose own double slash is added afterwards and kept.
 */
package com.calnevel.cloud.osoa.utils;

/**
 * 拼请求路径的工具类。去保证/之间只有一个
 */
public class HttpPathUtils {

    public static String requestUri(final String uri) {
        // 非常重要，删除多余的/
        return uri.replaceAll("/+", "/");
    }


    public static String requestUrl(final String scheme, final String uri) {
        return scheme + requestUri(uri);
    }

    public static String requestUrl(final String uri) {
        return requestUrl("http://", uri);
    }

}
