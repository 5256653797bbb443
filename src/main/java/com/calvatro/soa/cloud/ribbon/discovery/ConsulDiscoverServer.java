/*
 * Returns a load-balancer server's metadata map when the server is a Consul discovery server, and
 * otherwise logs an error and returns a new, empty, insertion-ordered map.
 */
package com.calvatro.soa.cloud.ribbon.discovery;

import com.google.common.collect.Maps;
import com.netflix.loadbalancer.Server;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.consul.discovery.ConsulServer;

public class ConsulDiscoverServer implements DiscoverServer {

    private static final Logger log = LoggerFactory.getLogger(ConsulDiscoverServer.class);

    @Override
    public Map<String, String> getMetadata(Server server) {
        Map<String, String> metadata;
        // Matches the exact class name, so a subclass of ConsulServer also falls through to the
        // empty-map branch.
        if (server.getClass().getName().equals("org.springframework.cloud.consul.discovery.ConsulServer")){
            metadata = ((ConsulServer) server).getMetadata();
        }else {
            log.error("use consul discover server handle,but server class is not fit");
            metadata =  Maps.newLinkedHashMap();
        }
        return metadata;
    }

}
