/*
 * Collapses every run of slashes in a URI to one, so "//a///b" becomes "/a/b", and can prefix a
 * scheme.
 */
package com.calvatro.soa.cloud.util;

/**
 * URL工具类
 *
 */
public class HttpPathUtils {

    public static String requestUri(String uri) {
        return uri.replaceAll("/+", "/");
    }

    public static String requestUrl(String scheme, String uri) {
        return scheme + requestUri(uri);
    }

}
