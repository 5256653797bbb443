/*
 * Contract for pulling a string-to-string metadata map out of a load-balancer server.
 */
package com.calvatro.soa.cloud.ribbon.discovery;

import com.netflix.loadbalancer.Server;

import java.util.Map;

public interface DiscoverServer{

    Map<String, String> getMetadata(Server server);

}
