package com.calvatro.soa.client.annotation.register;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;

public class SpringContextProxyBeanRegister extends LocalMemoryProxyBeanRegister {
    private final static Logger logger = LoggerFactory.getLogger(SpringContextProxyBeanRegister.class);
    protected ApplicationContext applicationContext;

    public SpringContextProxyBeanRegister(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    public boolean checkBeanExists(String beanName, Class<?> clazz) throws RuntimeException {
        try {
            Object object = this.applicationContext.getBean(beanName);
            if(!clazz.isAssignableFrom(object.getClass())) {
            }
            return true;
        } catch (NoSuchBeanDefinitionException ex) {
            return false;
        }
    }

    public void registerBean(String beanName, Object proxyObject, Class<?> proxyClass) throws Exception {

        try {
            super.registerBean(beanName, proxyObject, proxyClass);

        } catch (Exception e) {
            logger.error("register to local error", e);
        }
        try {
            DefaultListableBeanFactory defaultListableBeanFactory = (DefaultListableBeanFactory) this.applicationContext.getAutowireCapableBeanFactory();
            defaultListableBeanFactory.registerSingleton(beanName, proxyObject);
            logger.info("soa annotation create bean: {} success for class:{}", beanName, proxyClass);
        } catch (Exception e) {
            logger.error("soa annotation create bean: {} failed for class:{}", new Object[]{beanName, proxyClass, e});
            throw new Exception("soa annotation create bean:" + beanName + "failed for class: " + proxyClass, e);
        }
    }

    public Object getBean(String beanName) throws RuntimeException {
        return this.applicationContext.getBean(beanName);
    }
}
