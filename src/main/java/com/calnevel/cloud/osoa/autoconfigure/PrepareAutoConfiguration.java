/*
 * Wires a Ribbon load balancer client to a discovery server chosen by Nacos or Consul properties,
 * and registers two servlet filters on every request path. A DiscoverServer bean, created only
 * when its property condition holds, is passed with gray-group and namespace settings into
 * SoaRibbonServer. That server and Ribbon's SpringClientFactory are then passed into
 * SoaRibbonLoadBalancerClient. The two filter registrations stand apart from this chain and read
 * their own settings from the Environment.
 */
package com.calnevel.cloud.osoa.autoconfigure;

import com.calvatro.soa.cloud.ribbon.SoaRibbonLoadBalancerClient;
import com.calvatro.soa.cloud.ribbon.SoaRibbonServer;
import com.calvatro.soa.cloud.ribbon.discovery.ConsulDiscoverServer;
import com.calvatro.soa.cloud.ribbon.discovery.DiscoverServer;
import com.calvatro.soa.cloud.ribbon.discovery.NacosDiscoverServer;
import com.calvatro.soa.cloud.ribbon.transformer.ContextPathLoadBalancerRequestTransformer;
import com.calvatro.soa.filter.GrayFilter;
import com.calvatro.soa.filter.SystemContextFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestTransformer;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

/**
 * When loaded as an auto-configuration, this runs after Ribbon's auto-configuration, so Ribbon's
 * beans such as SpringClientFactory are defined before the client below needs them.
 */
@Configuration
@AutoConfigureAfter(name = "org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration")
public class PrepareAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(PrepareAutoConfiguration.class);

    /**
     * Subtracted from Ordered.LOWEST_PRECEDENCE to give each filter the order Integer.MAX_VALUE -
     * 100 = 2147483547. This runs them late, but ahead of filters left at lowest precedence.
     */
    private static final int DEFAULT_FILTER_ORDER_SUB_VALUE = 100;

    @Bean
    public LoadBalancerRequestTransformer contextPathLoadBalancerRequestTransformer(){
        return new ContextPathLoadBalancerRequestTransformer();
    }

    /**
     * Named explicitly. Its SoaRibbonServer argument is the bean built by soaRibbonServer further
     * down.
     */
    @Bean("soaRibbonLoadBalancerClient")
    public SoaRibbonLoadBalancerClient soaRibbonLoadBalancerClient(@Autowired SpringClientFactory springClientFactory,
                                                                   SoaRibbonServer soaRibbonServer) {
        return new SoaRibbonLoadBalancerClient(springClientFactory, soaRibbonServer);
    }

    /**
     * Created when the property is "true" or absent. Any other value skips this bean.
     */
    @Bean
    @ConditionalOnProperty(value = "spring.cloud.nacos.discovery.enabled", havingValue = "true", matchIfMissing = true)
    public DiscoverServer nacosDiscoverServer() {
        return new NacosDiscoverServer();
    }

    /**
     * 满足以下任何一条，都需要创建 ConsulDiscoverServer:
     * 1、spring.cloud.consul.enabled=true
     * 2、存在 spring.cloud.consul.discovery.enabled=true 的配置
     */
    @Bean
    @ConditionalOnExpression("${spring.cloud.consul.enabled:false} || ${spring.cloud.consul.discovery.enabled:false}")
    public DiscoverServer consulDiscoverServer() {
        // Each property in the expression falls back to false when absent, so with neither set
        // this bean is not created.
        return new ConsulDiscoverServer();
    }

    /**
     * Takes the DiscoverServer bean produced by the conditional factories above and pairs it with
     * two settings read from the Environment.
     */
    @Bean
    public SoaRibbonServer soaRibbonServer(DiscoverServer discoverServer, Environment environment) {
        final String grayGroup = environment.getProperty("dayu.ody.gray-group", "");
        final String dyNamespace = environment.getProperty("dayu.namespace", "");
        return new SoaRibbonServer(discoverServer, grayGroup, dyNamespace);
    }

    @Bean
    public FilterRegistrationBean<GrayFilter> grayFilter(Environment environment){
        FilterRegistrationBean<GrayFilter> filterRegistrationBean = new FilterRegistrationBean<>();
        // The filter is built with the value of dayu.ody.gray-group-key, or an empty string when
        // that property is unset.
        filterRegistrationBean.setFilter(new GrayFilter(environment.getProperty("dayu.ody.gray-group-key", "")));
        filterRegistrationBean.addUrlPatterns("/*");
        filterRegistrationBean.setName("GrayFilter");
        filterRegistrationBean.setOrder(Ordered.LOWEST_PRECEDENCE - DEFAULT_FILTER_ORDER_SUB_VALUE);
        return filterRegistrationBean;
    }

    @Bean
    public FilterRegistrationBean<SystemContextFilter> SoaSystemContextFilter(Environment environment){
        FilterRegistrationBean<SystemContextFilter> filterRegistrationBean = new FilterRegistrationBean<>();
        // The string "2915" is passed to the filter whenever dayu.ody.soa.default-company-id is
        // unset.
        filterRegistrationBean.setFilter(new SystemContextFilter(environment.getProperty("dayu.ody.soa.default-company-id", "2915")));
        filterRegistrationBean.addUrlPatterns("/*");
        filterRegistrationBean.setName("SoaSystemContextFilter");
        // This uses the same order value as the gray filter, so the two filters share one position
        // in the chain.
        filterRegistrationBean.setOrder(Ordered.LOWEST_PRECEDENCE - DEFAULT_FILTER_ORDER_SUB_VALUE);
        return filterRegistrationBean;
    }

}
