/*
 * Declares building an ILoadBalancer from an IClientConfig plus an options map, and a destroy
 * call.
 */
package com.calvatro.soa;

import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.ILoadBalancer;

import java.util.Map;

public interface DefaultServiceDiscovery {
    /**
     * The throws clause allows any checked exception, so callers must catch or declare Exception.
     */
    ILoadBalancer buildLoadBalancerFromConfig(final IClientConfig config, Map<String, Object> options) throws Exception;
    void destroy();
}
