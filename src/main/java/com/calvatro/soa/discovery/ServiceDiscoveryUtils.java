/*
 * Builds the metadata map that a registration publishes.
 */
package com.calvatro.soa.discovery;

import com.calvatro.soa.cloud.discovery.properties.DiscoveryClientProperties;
import com.calvatro.soa.cloud.constant.CloudConstants;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.env.Environment;

public class ServiceDiscoveryUtils {

    /**
     * 注册的元数据: 配置的元数据, 加上应用的 context path
     */
    public static Map<String, String> getMetadata(Environment environment, DiscoveryClientProperties properties) {
        // Copied so that adding the context path leaves the configured map unchanged.
        Map<String, String> metadata = new HashMap<>(properties.getMetadata());
        String contextPath = environment.getProperty("server.servlet.context-path");
        // A context path of "/api" is stored under CloudConstants.METADATA_CONTEXT_PATH and
        // replaces any configured value for that key; a blank or absent path adds nothing.
        if (StringUtils.isNotBlank(contextPath)) {
            metadata.put(CloudConstants.METADATA_CONTEXT_PATH, contextPath);
        }
        return metadata;
    }
}
