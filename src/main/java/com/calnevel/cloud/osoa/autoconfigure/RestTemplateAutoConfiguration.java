/*
 * Builds one shared RestTemplate for service calls and exposes it under the constant bean name.
 * The constructor adds the interceptors, request factory and error handler before any bean method
 * runs, then hands the template to RestClientUtils.initRestTemplate. The bean method only returns
 * that same instance. A plain LoadBalancerInterceptor bean is also declared over the same client
 * and request factory.
 */
package com.calnevel.cloud.osoa.autoconfigure;

import com.calnevel.cloud.osoa.config.Constant;
import com.calnevel.cloud.osoa.rest.CloudResponseErrorHandler;
import com.calnevel.cloud.osoa.rest.DynamicTimeoutHttpRequestFactory;
import com.calnevel.cloud.osoa.rest.SoaRestTemplate;
import com.calnevel.cloud.osoa.trace.RestTemplateTraceInterceptor;
import com.calnevel.cloud.osoa.utils.RestClientUtils;
import com.calvatro.soa.cloud.ribbon.SoaLoadBalancerInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.client.loadbalancer.LoadBalancerInterceptor;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestFactory;
import org.springframework.cloud.client.loadbalancer.RetryLoadBalancerInterceptor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

@Configuration
@AutoConfigureAfter(PrepareAutoConfiguration.class)
public class RestTemplateAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(RestTemplateAutoConfiguration.class);

    /**
     * Created together with the configuration instance, so every call to restTemplate() returns
     * this one object.
     */
    private final SoaRestTemplate restTemplate = new SoaRestTemplate();

    /**
     * The load balancer client is chosen by the qualifier bean name, and both interceptor
     * parameters are optional, so they may arrive as null. Only the presence of
     * retryLoadBalancerInterceptor is tested, and it decides only whether a warning is logged.
     */
    public RestTemplateAutoConfiguration(@Qualifier("soaRibbonLoadBalancerClient") LoadBalancerClient loadBalancerClient,
                                         LoadBalancerRequestFactory requestFactory,
                                         @Autowired(required = false) LoadBalancerInterceptor loadBalancerInterceptor,
                                         @Autowired(required = false) RetryLoadBalancerInterceptor retryLoadBalancerInterceptor ) {
        ClientHttpRequestInterceptor finalLoadBalancerInterceptor = null;
        if(retryLoadBalancerInterceptor == null) {
            log.warn("can not found retryLoadBalancerInterceptor in spring context , will use loadBalancerInterceptor");
            finalLoadBalancerInterceptor = new SoaLoadBalancerInterceptor(loadBalancerClient, requestFactory);
        }else {
            // 即使存在 RetryLoadBalancerInterceptor 仍然使用 SoaLoadBalancerInterceptor
            finalLoadBalancerInterceptor = new SoaLoadBalancerInterceptor(loadBalancerClient, requestFactory);
        }
        if(finalLoadBalancerInterceptor == null) {
            throw new IllegalStateException("can not found any loadBalancerInterceptor in current spring context");
        }
        // Interceptors added this way run in list order, so the load balancer interceptor sees
        // each request before the trace interceptor does.
        restTemplate.getInterceptors().add(finalLoadBalancerInterceptor);
        restTemplate.getInterceptors().add(new RestTemplateTraceInterceptor());
        // Every connection then gets a fixed connect timeout, plus a read timeout taken from the
        // calling thread's TimeoutContext if one was set.
        restTemplate.setRequestFactory(new DynamicTimeoutHttpRequestFactory());
        restTemplate.setErrorHandler(new CloudResponseErrorHandler());
        // Called last, so the template passed on is already fully configured.
        RestClientUtils.initRestTemplate(restTemplate);

    }

    @Bean(value = Constant.Load_Balanced_Rest_Template)
    public RestTemplate restTemplate() {
        return restTemplate;
    }

    // static: 构造方法按类型注入 LoadBalancerInterceptor 时, 创建本 bean 不依赖本配置类的实例
    @Bean("osoaRibbonInterceptor")
    public static LoadBalancerInterceptor osoaRibbonInterceptor(@Qualifier("soaRibbonLoadBalancerClient")LoadBalancerClient loadBalancerClient,
                                                                LoadBalancerRequestFactory requestFactory) {
        return new LoadBalancerInterceptor(loadBalancerClient, requestFactory);
    }
}
