/*
 * Returns a load-balancer server's metadata map when the server is a Nacos server, and otherwise
 * logs an error and returns a new, empty, insertion-ordered map.
 */
package com.calvatro.soa.cloud.ribbon.discovery;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.google.common.collect.Maps;
import com.netflix.loadbalancer.Server;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NacosDiscoverServer implements DiscoverServer {

    private static final Logger log = LoggerFactory.getLogger(NacosDiscoverServer.class);

    @Override
    public Map<String, String> getMetadata(Server server) {
        Map<String, String> metadata;
        // Exact class-name match: subclasses of NacosServer get the empty map rather than their
        // metadata.
        if (server.getClass().getName().equals("com.alibaba.cloud.nacos.ribbon.NacosServer")){
            metadata = ((NacosServer) server).getMetadata();
        }else {
            log.error("use nacos discover server handle,but server class is not fit");
            metadata =  Maps.newLinkedHashMap();
        }
        return metadata;
    }
}
