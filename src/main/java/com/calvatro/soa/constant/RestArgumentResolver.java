/*
 * Two argument-resolution modes; osoaInputStreamResolver returns true only for
 * OSOA_INPUT_STREAM_RESOLVER.
 */
package com.calvatro.soa.constant;

public enum RestArgumentResolver {
    ORIGINAL_MVC_RESOLVER("使用原生的mvc来解析soa入参"),
    OSOA_INPUT_STREAM_RESOLVER("使用原生的mvc来解析soa入参");

    RestArgumentResolver(String desc) {
    }

    public boolean osoaInputStreamResolver() {
        return this == RestArgumentResolver.OSOA_INPUT_STREAM_RESOLVER;
    }

}
