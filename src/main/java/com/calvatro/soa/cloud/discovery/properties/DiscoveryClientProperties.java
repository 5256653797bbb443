/*
 * Binds the spring.cloud.soa.discovery settings used for service registration: an on/off flag,
 * host, root path and metadata. The port is not bound. It is kept in a static counter that
 * ServiceDiscoveryListener fills once the web server is up, so every instance sees the same value.
 */
package com.calvatro.soa.cloud.discovery.properties;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.cloud.commons.util.InetUtilsProperties;

/**
 * soa 服务注册配置 spring.cloud.soa.discovery
 */
@ConfigurationProperties(prefix = "spring.cloud.soa.discovery")
public class DiscoveryClientProperties {

    /**
     * 运行中的web服务端口
     */
    private static final AtomicInteger PORT = new AtomicInteger();

    /**
     * Registration is on when the property is absent.
     */
    private boolean enabled = true;

    /**
     * 注册的地址, 未配置时取本机第一个非回环地址
     */
    private String host;

    /**
     * 注册的根路径
     */
    private String root;

    /**
     * 注册的元数据
     */
    private Map<String, String> metadata = new HashMap<>();

    public static AtomicInteger getPort() {
        return PORT;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHost() {
        // A blank or unset host is looked up once and cached in the field, so later calls return
        // the same address until setHost replaces it.
        if (StringUtils.isBlank(host)) {
            // Try-with-resources closes InetUtils right after the lookup.
            try (InetUtils inetUtils = new InetUtils(new InetUtilsProperties())) {
                host = inetUtils.findFirstNonLoopbackHostInfo().getIpAddress();
            }
        }
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public Map<String, String> getMetadata() {
        // Returns the live map, so a caller that changes it changes the bound settings.
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }
}
