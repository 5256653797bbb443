/*
 * Reads the zookeeper address from the JVM system property ZK_SERVER_ADDR_KEY, and builds
 * slash-normalised zookeeper paths under the /osoa namespace.
 */
package com.calvatro.soa.common.util;

import com.calvatro.soa.common.config.ProperitesContainer;

/**
 * zookeeper 地址与路径工具
 */
public class ZkUtil {

    /**
     * zookeeper 地址的配置项
     */
    public static final String ZK_SERVER_ADDR_KEY = "osoa.discovery.zookeeper.serverAddr";

    public static final String DEFAULT_ZK_NAMESPACE = "/osoa";

    public static String getRootZkConnectStr() {
        // Null when the system property is not set.
        return ProperitesContainer.provider().getProperty(ZK_SERVER_ADDR_KEY);
    }

    public static String getDefaultRootZkConnectStr() {
        return getRootZkConnectStr();
    }

    public static String getDefaultZkNamespace() {
        return DEFAULT_ZK_NAMESPACE;
    }

    /**
     * 拼接zk路径, 保证以/开头且/之间只有一个
     */
    public static String contactPath(String parent, String child) {
        String path = "/" + (parent == null ? "" : parent) + "/" + (child == null ? "" : child);
        // For example, contactPath("/osoa", null) first builds "//osoa/", collapses it to "/osoa/"
        // here, then drops the trailing slash to give "/osoa".
        path = path.replaceAll("/+", "/");
        // The length check keeps the root: two null parts give "//", which collapses to "/" and
        // stays as it is.
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * 服务注册的根路径
     */
    public static String getCloudRootPath(String root) {
        return contactPath(getDefaultZkNamespace(), root);
    }

    public static String getDefaultCloudRootPath() {
        return getCloudRootPath(null);
    }
}
