package com.calnevel.cloud.osoa.autoconfigure;

import com.calnevel.cloud.osoa.rest.CloudResponseErrorHandler;
import com.calnevel.cloud.osoa.rest.DynamicTimeoutHttpRequestFactory;
import com.calvatro.soa.cloud.ribbon.SoaRibbonLoadBalancerClient;
import com.calvatro.soa.cloud.ribbon.transformer.ContextPathLoadBalancerRequestTransformer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.client.loadbalancer.LoadBalancerInterceptor;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestFactory;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestTransformer;
import org.springframework.cloud.client.loadbalancer.RetryLoadBalancerInterceptor;
import org.springframework.cloud.netflix.ribbon.SpringClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@Configuration
@AutoConfigureAfter(name = "org.springframework.cloud.netflix.ribbon.RibbonAutoConfiguration")
public class RestTemplateAutoConfiguration {
    private static final Logger log = LoggerFactory.getLogger(RestTemplateAutoConfiguration.class);

    @Bean(value = "soaLoadBalancedRestTemplate")
    public RestTemplate restTemplate(@Qualifier("osoaRibbonInterceptor")@Autowired(required = false)  LoadBalancerInterceptor loadBalancerInterceptor,
                                     @Autowired(required = false)  RetryLoadBalancerInterceptor retryLoadBalancerInterceptor) {
        ClientHttpRequestInterceptor o = retryLoadBalancerInterceptor;

        if (o == null) {
            log.warn("can not found retryLoadBalancerInterceptor in spring context , will use loadBalancerInterceptor");
            o = loadBalancerInterceptor;
        }

        if (o == null) {
            throw new IllegalStateException("can not found any loadBalancerInterceptor in current spring context");
        }
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getInterceptors().add(o);
        restTemplate.setRequestFactory(new DynamicTimeoutHttpRequestFactory());
        restTemplate.setErrorHandler(new CloudResponseErrorHandler());
        return restTemplate;
    }

    @Bean
    public LoadBalancerRequestTransformer contextPathLoadBalancerRequestTransformer() {
        return new ContextPathLoadBalancerRequestTransformer();
    }

    @Bean("soaRibbonLoadBalancerClient")
    public SoaRibbonLoadBalancerClient loadBalancerClient(@Autowired SpringClientFactory springClientFactory) {
        return new SoaRibbonLoadBalancerClient(springClientFactory);
    }

    @Bean("osoaRibbonInterceptor")
    public LoadBalancerInterceptor osoaRibbonInterceptor(@Qualifier("soaRibbonLoadBalancerClient")LoadBalancerClient loadBalancerClient,
                                                         LoadBalancerRequestFactory requestFactory) {
        return new LoadBalancerInterceptor(loadBalancerClient, requestFactory);
    }


}
