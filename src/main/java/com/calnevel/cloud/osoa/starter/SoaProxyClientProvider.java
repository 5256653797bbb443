/*
 * Creates client proxies for service interfaces and registers them as beans. For each entry in the
 * config's service version array it builds one RestAnnotationClientProxy, skips it if a bean with
 * the same name and type already exists, and otherwise wraps the interface in a Spring AOP proxy.
 * After setApplicationContext the beans go into the Spring context; without a context they go into
 * local memory. The register is chosen in afterPropertiesSet, so that step must run before
 * creation or lookups.
 */
package com.calnevel.cloud.osoa.starter;

import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;
import com.calvatro.soa.client.annotation.proxy.RestAnnotationClientProxy;
import com.calvatro.soa.client.annotation.register.LocalMemoryProxyBeanRegister;
import com.calvatro.soa.client.annotation.register.ProxyBeanContainer;
import com.calvatro.soa.client.annotation.register.ProxyBeanRegister;
import com.calvatro.soa.client.annotation.register.SpringContextProxyBeanRegister;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/**
 * Soa客户端代理bean构建类
 *
 */
public class SoaProxyClientProvider implements ProxyBeanContainer, InitializingBean,DisposableBean,ApplicationContextAware,EnvironmentAware {
    private static final Logger logger = LoggerFactory.getLogger(SoaProxyClientProvider.class);
    protected ApplicationContext applicationContext;
    /**
     * Set to true only by setApplicationContext; it selects the Spring register and makes each
     * config receive the context and environment.
     */
    protected boolean inSpringContext = false;
    private ProxyBeanRegister proxyBeanRegister;
    protected Environment environment;


    /**
     * A null or empty version array creates nothing. For example, two versions give indexes 0 and
     * 1, so at most two proxies are built.
     */
    public void createProxyAndRegister(AnnotationProxyConfig annotationProxyConfig) throws Exception {
        String[] versionArray = annotationProxyConfig.getServiceVersion();
        if(ArrayUtils.isNotEmpty(versionArray)) {
            for(int index = 0 ; index < versionArray.length; index++) {
                createProxyAndRegister(annotationProxyConfig,index);
            }
        }
    }

    private  void createProxyAndRegister(AnnotationProxyConfig annotationProxyConfig,int index) throws Exception {
        // The same config object is updated on every call, once for each version index.
        if(inSpringContext) {
            annotationProxyConfig.setApplicationContext(applicationContext);
            annotationProxyConfig.setEnvironment(environment);
        }
        // Dubbo is checked first, so a client marked for both throws here; a client marked for
        // neither is skipped without any log.
        if(annotationProxyConfig.getSoaServiceClient().useDubbo()) {
            throw new UnsupportedOperationException("未适配欧电云osoa dubbo协议");
        }else if(annotationProxyConfig.getSoaServiceClient().useRest()) {
            RestAnnotationClientProxy restAnnotationClientProxy = new RestAnnotationClientProxy(annotationProxyConfig,index);
            // A clash is only logged as a warning: the existing bean stays and no new proxy is
            // built.
            if(checkBeanExists(restAnnotationClientProxy.getBeanName(),restAnnotationClientProxy.getProxyClass())) {
                logger.warn("soaServiceClientCreateBean has exist beanName:{} when createProxy:{}",restAnnotationClientProxy.getBeanName(),restAnnotationClientProxy.getProxyClass());
            }else {
                Object proxyObject = doCreateProxy(restAnnotationClientProxy);
                registerBean(restAnnotationClientProxy.getBeanName(),proxyObject,restAnnotationClientProxy.getProxyClass());
            }

        }
    }

    /**
     * The proxy implements the given interface and sends every method call through the
     * RestAnnotationClientProxy, which acts as its advice.
     */
    public Object doCreateProxy(RestAnnotationClientProxy restAnnotationClientProxy) {
        ProxyFactory proxyFactory = new ProxyFactory();
        proxyFactory.setInterfaces(restAnnotationClientProxy.getProxyClass());
        proxyFactory.addAdvice(restAnnotationClientProxy);
        return proxyFactory.getProxy();
    }

    /**
     * Needs initProxyBeanContainer to have run first; before afterPropertiesSet the register field
     * is null, and this call, checkBeanExists and the getters throw NullPointerException.
     */
    public void registerBean(String beanName,Object proxyObject,Class<?> proxyClass) throws Exception {
        proxyBeanRegister.registerBean(beanName, proxyObject, proxyClass);
    }

    public boolean checkBeanExists(String beanName,Class<?> clazz) {
        return proxyBeanRegister.checkBeanExists(beanName,clazz);
    }

    /**
     * Only the first call picks a register, and later calls keep it. The choice depends on whether
     * setApplicationContext has already run, which Spring does before afterPropertiesSet.
     */
    protected void initProxyBeanContainer() {
        if(proxyBeanRegister ==null) {
            if(inSpringContext) {
                logger.info("soa proxyBeanContainer use  SpringContextProxyBeanContainer");
                proxyBeanRegister = new SpringContextProxyBeanRegister(applicationContext);
            }else {
                logger.info("soa proxyBeanContainer use  LocalMemoryProxyBeanContainer");
                proxyBeanRegister = new LocalMemoryProxyBeanRegister();
            }
        }
    }

    @Override
    public Map<String, Object> getRegisterBeans() {
        return proxyBeanRegister.getRegisterBeans();
    }


    @Override
    public Object getBean(String beanName) {
        return proxyBeanRegister.getBean(beanName);
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        initProxyBeanContainer();
    }
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.inSpringContext = true;
        this.applicationContext = applicationContext;
    }

    @Override
    public void destroy() {
        if(logger.isInfoEnabled()) {
            logger.info("SoaProxyClientProvider destroy begin");
        }
        if(logger.isInfoEnabled()) {
            logger.info("SoaProxyClientProvider destroy end");
        }
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
