/*
 * Picks one target server from a candidate list in three steps: it filters by gray group, then by
 * namespace, then makes a weighted random choice. The gray group comes from the current request's
 * GrayFilter header info and falls back to the configured selfGrayGroup. The namespace is this
 * instance's configured dyNamespace. Every step reads each server's registry metadata through
 * DiscoverServer again, and the Random is shared by all choices made through the instance.
 */
package com.calvatro.soa.cloud.ribbon;

import com.netflix.loadbalancer.Server;
import com.calvatro.soa.cloud.ribbon.discovery.DiscoverServer;
import com.calvatro.soa.filter.GrayFilter;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class SoaRibbonServer {
    private static final Logger log = LoggerFactory.getLogger(SoaRibbonServer.class);

    public static final String GRAY_GROUP = "";

    // 渠道组
    public static final String METADATA_GRAY_GROUP = "grayGroup";
    // 环境部署组
    public static final String METADATA_GROUP = "group";
    // 命名空间
    public static final String METADATA_ZONE = "zone";
    // 指定调试路由方式
    public static final String SOA_CLIENT_DEBUG_HOST_ROUTE = "soa.client.debug.host.route";
    // ribbon 选择目标路由服务器的权重key
    public static final String METADATA_WEIGHT = "soa.client.metadata.weight";
    private Random random = new Random();

    private DiscoverServer discoverServer;
    // 本应用调用配置的渠道组
    private String selfGrayGroup;
    // 本应用部署的环境组
    private String dyNamespace;

    public SoaRibbonServer(DiscoverServer discoverServer, String selfGrayGroup, String dyNamespace) {
        this.discoverServer = discoverServer;
        this.selfGrayGroup = selfGrayGroup;
        this.dyNamespace = dyNamespace;
    }

    /**
     * The raw list is returned as it is, without a copy and without checking element types. Since
     * chooseServer has already rejected null and empty input, this call always returns its
     * argument.
     */
    private List<Server> getServers(List rawServers) {
        if (rawServers != null && !CollectionUtils.isEmpty(rawServers)) {
            return rawServers;
        }
        return Collections.emptyList();
    }

    public Server chooseServer(List rawServerList) {

        // Null or empty input returns null after a warning. An empty list left after filtering
        // also returns null, but without a log line.
        if (CollectionUtils.isEmpty(rawServerList)) {
            log.warn("soa-server is null,choose target server fail,");
            return null;
        }
        List<Server> serverList = getServers(rawServerList);

        //过滤gray-group和命名空间，再根据weight进行加权随机选择
        serverList = filterTheGrayGroup(serverList);
        serverList = filterNamespace(serverList);

        if (serverList.size() == 0) {
            return null;
        }
        // With a single candidate, the weight lookup is skipped.
        if (serverList.size() == 1) {
            Server server = serverList.get(0);
            debugLogServerInfo(server);
            return server;
        }

        Server server = getServerByWeight(serverList);
        debugLogServerInfo(server);
        return server;
    }

    /**
     * The metadata lookups here run only when debug logging is enabled.
     */
    private void debugLogServerInfo(Server server) {
        if (log.isDebugEnabled()) {
            String hostWithPortInfo = server.getHostPort();
            String selfNamespace = this.dyNamespace;
            String selfGrayGroup = this.selfGrayGroup;
            String serverNamespace = getDyNamespace(server);
            String serverGrayGroup = getGrayGroup(server);
            log.debug(String.format("request choose soa-server " +
                            " host:%s " +
                            "namespace:%s " +
                            "(self namespace:%s) " +
                            "server gray group:%s " +
                            "(self gray group:%s)",
                    hostWithPortInfo,
                    serverNamespace,
                    selfNamespace,
                    serverGrayGroup,
                    selfGrayGroup));
        }
    }

    /**
     * A missing or unparsable weight (parseInt of null throws) counts as 10, and a weight of zero
     * or less drops the server. For example, A with no weight, B with 30 and C with 0 give a total
     * of 40. Because the draw walks the HashMap rather than the list order, A still wins 10 times
     * in 40 and B 30 times in 40. A server already in the map (by Server.equals) is counted in the
     * total only once.
     */
    private Server getServerByWeight(List<Server> serverList) {
        // 根据权重加权随机选择，未配置或无法解析的权重默认为10
        int totalWeight = 0;
        Map<Server, Integer> serverWeightMap = new HashMap<>();
        for (Server server : serverList) {
            Map<String, String> metadata = getMetadata(server);
            String strWeight = metadata.get(METADATA_WEIGHT);
            int weight = 10;
            try {
                weight = Integer.parseInt(strWeight);
            } catch (Exception e) {
                // ignore
            }
            if (weight <= 0) {
                continue;
            }
            if (serverWeightMap.put(server, weight) == null) {
                totalWeight += weight;
            }
        }
        // When every server was dropped, the first listed server is returned, even if its own
        // weight was zero.
        if (totalWeight <= 0) {
            return serverList.get(0);
        }
        // 随机数选择rpc服务
        int randomWeight = random.nextInt(totalWeight);
        int current = 0;
        for (Map.Entry<Server, Integer> entry : serverWeightMap.entrySet()) {
            current += entry.getValue();
            if (randomWeight < current) {
                return entry.getKey();
            }
        }
        // The loop always returns, because randomWeight is below the sum of the map's values, so
        // this line is reached only if that sum rule fails.
        return serverList.get(0);
    }

    /**
     * With no current group, only servers without a group pass. With a group, servers whose group
     * matches it ignoring case pass, and if none match, all ungrouped servers are returned
     * instead. Servers in some other group never pass. For example, A is "beta", B has no group
     * and C is "alpha": group "beta" gives [A], while group "gamma" and no group both give [B].
     */
    private List<Server> filterTheGrayGroup(List<Server> serverList) {
        String group = getCurrentGrayGroupTag();
        if (StringUtils.isEmpty(group)) {
            group = GRAY_GROUP;
        }

        List<Server> resultServers = new ArrayList<>();
        List<Server> normalServer = new ArrayList<>();

        for (Server server : serverList) {
            String grayGroup = getGrayGroup(server);
            if (StringUtils.isEmpty(grayGroup)) {
                normalServer.add(server);
                //当前默认分组且服务为空分组，则放入
                if (StringUtils.isEmpty(group)) {
                    resultServers.add(server);
                }
            } else if (group.equalsIgnoreCase(grayGroup)) {
                //有组的情况，服务与当前组一致则放入
                resultServers.add(server);
            }
        }
        //当前有组情况，无对应组服务器，给用无组调用
        if (StringUtils.isNotEmpty(group) && resultServers.size() == 0) {
            return normalServer;
        }

        return resultServers;
    }

    /**
     * Servers with no namespace always pass, and the match ignores case. If this instance has no
     * namespace, nothing is filtered out.
     */
    private List<Server> filterNamespace(List<Server> serverList) {
        if (StringUtils.isEmpty(dyNamespace)) {
            return serverList;
        }
        List<Server> resultServers = new ArrayList<>();
        for (Server server : serverList) {
            String serverNamespace = getDyNamespace(server);
            if (StringUtils.isEmpty(serverNamespace)) {
                resultServers.add(server);
            } else if (dyNamespace.equalsIgnoreCase(serverNamespace)) {
                resultServers.add(server);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("soa-server filter by namespace:" + server.toString() + " namespace is:" + serverNamespace + " self namespace is " + dyNamespace);
                }
            }
        }
        return resultServers;
    }

    private Server getServerByIpRule(List<Server> serverList, String ipRule) {
        Server defaultResult = serverList.get(0);

        String[] regs = org.apache.commons.lang.StringUtils.split(ipRule, ",");
        if (CollectionUtils.isEmpty(serverList) || serverList.size() == 1) {
            return defaultResult;
        }
        if (ArrayUtils.isEmpty(regs)) {
            return defaultResult;
        }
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

    /**
     * Callers call isEmpty or get on the result, so it must not be null.
     */
    private Map<String, String> getMetadata(Server server) {
        return this.discoverServer.getMetadata(server);
    }

    /**
     * 获取当前请求的灰度组，请求未指定时使用本应用配置的灰度组
     */
    private String getCurrentGrayGroupTag() {
        GrayFilter.GrayHeaderInfo grayHeaderInfo = GrayFilter.GRAY_HEADER_INFO_DATA.get();
        if (grayHeaderInfo == null) {
            return selfGrayGroup;
        }
        String grayGroupTag = grayHeaderInfo.getGrayGroup();
        if (StringUtils.isEmpty(grayGroupTag)) {
            grayGroupTag = selfGrayGroup;
        }
        return grayGroupTag;
    }

    /**
     * 获取服务器部署的灰度组
     */
    private String getGrayGroup(Server server) {
        Map<String, String> metadataMap = getMetadata(server);
        if (metadataMap.isEmpty()) {
            return null;
        }
        // 注册服务的元数据中获取渠道组，作为路由key
        return metadataMap.get(METADATA_GRAY_GROUP);
    }

    /**
     * 获取服务器部署的dyNamespace
     */
    private String getDyNamespace(Server server) {
        // The zone value is used first, and the group value when the zone is empty. For example,
        // an empty zone with group "dev" gives "dev".
        Map<String, String> metadataMap = getMetadata(server);
        if (metadataMap.isEmpty()) {
            return null;
        }
        String namespace = metadataMap.get(METADATA_ZONE);
        if (StringUtils.isEmpty(namespace)) {
            namespace = metadataMap.get(METADATA_GROUP);
        }
        return namespace;
    }

    /**
     * Two servers produce "[{host:a,port:80,},{host:b,port:81,}]", and a null or empty list
     * produces "null".
     */
    public static String toString(List<? extends Server> serverList) {
        if (CollectionUtils.isEmpty(serverList)) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < serverList.size(); i++) {
            Server server = serverList.get(i);
            sb.append("{")
                    .append("host:").append(server.getHost()).append(",")
                    .append("port:").append(server.getPort()).append(",")
                    .append("}");
            if (i != serverList.size() - 1) {
                sb.append(",");
            }
        }

        return sb.append("]").toString();
    }
}
