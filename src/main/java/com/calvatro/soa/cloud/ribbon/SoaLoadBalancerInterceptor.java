/*
 * Spring Cloud load-balancer interceptor under its own type, adding no behaviour. The parent
 * resolves the service id in a request URI through the load balancer.
 */
package com.calvatro.soa.cloud.ribbon;

import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.client.loadbalancer.LoadBalancerInterceptor;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestFactory;

/**
 * soa 调用使用的负载均衡拦截器
 */
public class SoaLoadBalancerInterceptor extends LoadBalancerInterceptor {

    public SoaLoadBalancerInterceptor(LoadBalancerClient loadBalancer, LoadBalancerRequestFactory requestFactory) {
        super(loadBalancer, requestFactory);
    }
}
