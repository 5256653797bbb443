/*
 * Plugs SoaRibbonServer into Ribbon's server selection. The three-argument getServer ignores the
 * hint and gives the load balancer's reachable servers to SoaRibbonServer.chooseServer, which
 * applies the gray-group, namespace and weight rules. The one- and two-argument getServer
 * overrides only call the parent implementation.
 */
package com.calvatro.soa.cloud.ribbon;

import com.netflix.loadbalancer.ILoadBalancer;
import com.netflix.loadbalancer.Server;

import org.springframework.cloud.netflix.ribbon.RibbonLoadBalancerClient;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;

/**
 * Used to expose {@link SoaRibbonLoadBalancerClient#getServer(String)} and
 * {@link SoaRibbonLoadBalancerClient#getServer(ILoadBalancer)}
 */
public class SoaRibbonLoadBalancerClient extends RibbonLoadBalancerClient {

    private SoaRibbonServer soaRibbonServer;

    public SoaRibbonLoadBalancerClient(SpringClientFactory clientFactory, SoaRibbonServer soaRibbonServer) {
        super(clientFactory);
        this.soaRibbonServer = soaRibbonServer;
    }

    @Override
    protected Server getServer(String serviceId) {
        return super.getServer(serviceId);
    }

    @Override
    protected Server getServer(ILoadBalancer loadBalancer) {
        return super.getServer(loadBalancer);
    }

    /**
     * The hint is never read, so the choice depends only on the reachable servers and the routing
     * rules. Without a load balancer there is nothing to choose from, so the method returns null.
     */
    @Override
    protected Server getServer(ILoadBalancer loadBalancer, Object hint) {
        if (loadBalancer == null) {
            return null;
        }

        return soaRibbonServer.chooseServer(loadBalancer.getReachableServers());
    }
}
