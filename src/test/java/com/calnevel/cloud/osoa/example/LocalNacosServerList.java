/*
 * Test server list that turns the configured listOfServers entries into Nacos servers.
 */
package com.calnevel.cloud.osoa.example;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.netflix.loadbalancer.ConfigurationBasedServerList;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.List;

/**
 * 把 listOfServers 配置的地址当作 nacos 实例, 代替 nacos 注册中心
 */
public class LocalNacosServerList extends ConfigurationBasedServerList {

    @Override
    protected List<Server> derive(String value) {
        List<Server> servers = new ArrayList<>();
        // The parent parses the configured value. Each host and port is copied into a fresh Nacos
        // Instance, leaving its other fields unset, so "localhost:8080" becomes a NacosServer at
        // localhost, port 8080.
        for (Server server : super.derive(value)) {
            Instance instance = new Instance();
            instance.setIp(server.getHost());
            instance.setPort(server.getPort());
            servers.add(new NacosServer(instance));
        }
        return servers;
    }
}
