/*
 * Registers proxy beans both in the shared local map and as singletons in the Spring bean factory.
 * Existence checks and lookups are answered from the Spring context instead of the map.
 */
package com.calvatro.soa.client.annotation.register;

import com.calvatro.soa.common.util.ProxyUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;

/**
 * 注册bean到spring context
 */
public class SpringContextProxyBeanRegister extends LocalMemoryProxyBeanRegister {

    private final static Logger logger = LoggerFactory.getLogger(SpringContextProxyBeanRegister.class);

    protected ApplicationContext applicationContext;

    public SpringContextProxyBeanRegister(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }


    /**
     * 检查是否已经注册到spring
     */
    @Override
    public boolean checkBeanExists(String beanName, Class<?> clazz) throws RuntimeException {
        // A name unknown to Spring yields false through NoSuchBeanDefinitionException. A bean of
        // the wrong type raises IllegalStateException, which is not caught here.
        try {
            Object object = applicationContext.getBean(beanName);
            if (!clazz.isAssignableFrom(object.getClass())) {
                throw new IllegalStateException("duplicate beanName:" + beanName + " but wrong class: " + ProxyUtil.getProxyClass(object) + " expect " + clazz);
            }
            return true;
        } catch (NoSuchBeanDefinitionException e) {
            return false;
        }
    }

    /**
     * 注册到spring server
     */
    @Override
    public void registerBean(String beanName, Object proxyObject, Class<?> proxyClass) throws Exception{
        try {
            // A failure in the local map is only logged, so Spring registration is still
            // attempted.
            super.registerBean(beanName, proxyObject, proxyClass);
        } catch (Exception e) {
            logger.error("register to local error", e);
        }
        try {
            // The cast expects the context's autowire factory to be a DefaultListableBeanFactory.
            // A cast failure, or a rejected registerSingleton such as one for a name already in
            // use, is logged and rethrown as a checked Exception, while the local map keeps the
            // entry already written.
            DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory)applicationContext.getAutowireCapableBeanFactory();
            defaultListableBeanFactory.registerSingleton(beanName, proxyObject);
            logger.info("soa annotation create bean: {} success for class:{}", beanName, proxyClass);
        } catch (Exception e) {
            logger.error("soa annotation create bean: {} failed for class:{}", beanName, proxyClass, e);
            throw new Exception("soa annotation create bean:" + beanName + "failed for class: " + proxyClass, e);
        }
    }

    @Override
    public Object getBean(String beanName) throws RuntimeException {
        // Lookups go to Spring, so a name present only in the local map is not found here.
        return applicationContext.getBean(beanName);
    }


}
