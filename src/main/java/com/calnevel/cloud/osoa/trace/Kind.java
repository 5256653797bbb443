package com.calnevel.cloud.osoa.trace;

/**
 * Direction of a traced HTTP call, relative to this service.
 */
public enum Kind {
    /**
     * 客户端发起 http feign调用
     */
    CLIENT,

    /**
     * 服务端接收 http 请求
     */
    SERVER,
}
