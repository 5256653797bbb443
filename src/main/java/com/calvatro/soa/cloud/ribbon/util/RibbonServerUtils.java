/*
 * Picks one Ribbon server from a candidate list. chooseServer first keeps the servers whose
 * gray-group metadata matches the configured group. If more than one remains, it uses a host-regex
 * rule when the "soa.client.debug.host.route" property is set, or a weighted random draw
 * otherwise. Metadata is read from Consul or Nacos server subclasses and is empty for any other
 * Server type, so those servers count as ungrouped with the default weight. The Random field is
 * shared by every call on an instance.
 */
package com.calvatro.soa.cloud.ribbon.util;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.calvatro.soa.common.config.ProperitesContainer;
import com.google.common.collect.Maps;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.cloud.consul.discovery.ConsulServer;
import org.springframework.util.CollectionUtils;

public class RibbonServerUtils {

    /**
     * This is empty, so filtering keeps only servers that have no gray-group metadata value.
     */
    public static final String GRAY_GROUP = "";
    public static final String METADATA_GRAY_GROUP = "grayGroup";
    public static final String SOA_CLIENT_DEBUG_HOST_ROUTE = "soa.client.debug.host.route";
    public static final String METADATA_WEIGHT = "soa.client.metadata.weight";
    private Random random = new Random();
   
    /**
     * Returns the raw list as it is under an unchecked cast, so elements that are not Server fail
     * only when used.
     */
    private List<Server> getServers(List rawServers) {
        if (rawServers == null || CollectionUtils.isEmpty(rawServers)) {
            return Collections.emptyList();
        }
        return rawServers;
    }


    public  Server chooseServer(List rawServerList) {
        if (CollectionUtils.isEmpty(rawServerList)) {
            return null;
        }
        List<Server> serverList =getServers(rawServerList);
        // With the empty group, servers carrying any grayGroup value are dropped. If every server
        // carries one, the list is empty and null is returned.
        serverList = filterTheGrayGroup(serverList);
        if (serverList.size() == 0) {
            return null;
        }
        if (serverList.size() == 1) {
            return serverList.get(0);
        }
        //是否开启按ip路由
        String ipRule = ProperitesContainer.provider().getProperty(SOA_CLIENT_DEBUG_HOST_ROUTE);
        if (StringUtils.isNotBlank(ipRule)) {
            return getServerByIpRule(serverList, ipRule);
        }
        //是否开启按权重
        return getServerByWeight(serverList);
    }

    private Server getServerByWeight(List<Server> serverList) {
        int totalWeight = 0;
        Map<Server, Integer> serverWeightMap = new HashMap<>();
        for (Server server : serverList) {
            Map<String, String> metadata = getMetadata(server);
            String strWeight = metadata.get(METADATA_WEIGHT);
            // Missing or non-numeric weights fall back to 10. Zero or negative weights leave the
            // server out of the draw.
            int weight = 10;
            try {
                weight = Integer.parseInt(strWeight);
            } catch (Exception e) {
                //ignore
            }
            // put returns non-null for a server already in the map by equals/hashCode, so a
            // duplicate is added to totalWeight only once.
            if (weight > 0 && serverWeightMap.put(server, weight) == null) {
                totalWeight += weight;
            }
        }
        if (totalWeight <= 0) {
            return serverList.get(0);
        }

        // Draws a value in [0, totalWeight) and walks the cumulative weights. With weights 10 and
        // 30 the running totals are 10 and 40, so a draw of 0–9 picks the first entry and 10–39
        // the second. The choice is therefore proportional to weight, and which server owns which
        // range follows HashMap iteration order.
        int randomWeight = random.nextInt(totalWeight);
        int current = 0;
        for (Map.Entry<Server, Integer> entry : serverWeightMap.entrySet()) {
            current += entry.getValue();
            if (randomWeight < current) {
                return entry.getKey();
            }
        }
        // Fallback for when the cumulative walk never passes the drawn value.
        return serverList.get(0);
    }

    private List<Server> filterTheGrayGroup(List<Server> serverList) {
        String group = GRAY_GROUP;
        if (StringUtils.isEmpty(group)) {
            group = GRAY_GROUP;
        }
        List<Server> resultServers = new ArrayList<>();
        List<Server> normalServer = new ArrayList<>();
        final String finalGroup = group;
        serverList.forEach(t -> {
            String grayGroup = getGrayGroup(t);
            if (StringUtils.isEmpty(grayGroup)) {
                normalServer.add(t);
                // Ungrouped servers are always collected in normalServer, and they also enter the
                // result when the configured group is empty.
                if (StringUtils.isEmpty(finalGroup)) {
                    resultServers.add(t);
                }
            } else if (finalGroup.equalsIgnoreCase(grayGroup)) {
                resultServers.add(t);
            }
        });

        // When a non-empty group matches no server, the ungrouped servers are returned instead.
        if (StringUtils.isNotEmpty(group) && resultServers.size() == 0) {
            return normalServer;
        }
        return resultServers;
    }

    /**
     * 使用ip规则，优先级 1
     */
    private Server getServerByIpRule(List<Server> serverList, String ipRule) {
        // chooseServer calls this only with two or more servers, so get(0) has an element.
        Server defaultResult = serverList.get(0);
        // The rule is a comma-separated list of regular expressions, and each one must match the
        // whole host. Regex order takes priority over server order: "10\\.1\\..*,.*" picks the
        // first 10.1.x.x host, else the first server. An invalid pattern throws
        // PatternSyntaxException out of this method.
        String[] regs = org.apache.commons.lang.StringUtils.split(ipRule, ",");
        if (CollectionUtils.isEmpty(serverList) || serverList.size() == 1) {
            return defaultResult;
        }
        if (ArrayUtils.isEmpty(regs)) {
            return defaultResult;
        }
        //ip 匹配少量
        for (String reg : regs) {
            for (Server server : serverList) {
                Pattern pattern = Pattern.compile(reg);
                Matcher matcher = pattern.matcher(server.getHost());
                if (matcher.matches()) {
                    return server;
                }
            }
        }
        return defaultResult;
    }


    public static Map<String, String> getMetadata(Server rawServer) {
        Map<String, String> metadata;
        if (rawServer instanceof ConsulServer) {
            metadata = ((ConsulServer) rawServer).getMetadata();
        } else if (rawServer instanceof NacosServer) {
            metadata = ((NacosServer) rawServer).getMetadata();
        } else {
            metadata = Maps.newLinkedHashMap();
        }
        return metadata;
    }

    /**
     * Returns null when the server has no metadata or no grayGroup key.
     */
    public static String getGrayGroup(Server server) {
        Map<String, String> metadataMap = getMetadata(server);
        if (metadataMap.isEmpty()) {
            return null;
        }
        return metadataMap.get(METADATA_GRAY_GROUP);
    }

    public static String toString(List<? extends Server> serverList){
        // A null or empty list renders as the string "null".
        if (CollectionUtils.isEmpty(serverList)) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        Server server;
        for (int i = 0; i < serverList.size(); i++) {
            server = serverList.get(i);
            sb.append("{").append("host:").append(server.getHost()).append(",").append("port:").append(server.getPort()).append(",").append("}");
            if (i != serverList.size() - 1) {
                sb.append(",");
            }
        }
        return sb.append("]").toString();
    }


}
