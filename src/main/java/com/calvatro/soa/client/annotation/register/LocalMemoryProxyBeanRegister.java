/*
 * Keeps proxy beans in a static concurrent map keyed by bean name, so every instance of this class
 * and its subclasses shares one registry.
 */
package com.calvatro.soa.client.annotation.register;

import com.calvatro.soa.common.util.ProxyUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * 本地
 */
public class LocalMemoryProxyBeanRegister implements ProxyBeanRegister {

    protected final static Map<String, Object> beanName2Proxy = new ConcurrentHashMap<>();

    /**
     * 检查是否已经注册到本地
     */
    @Override
    public boolean checkBeanExists(String beanName, Class<?> clazz) throws RuntimeException {
        // An absent name gives false. A present bean must be an instance of clazz; otherwise the
        // name clash raises IllegalStateException.
        Object object = beanName2Proxy.get(beanName);
        if (object == null) {
            return false;
        }
        if (!clazz.isAssignableFrom(object.getClass())) {
            throw new IllegalStateException("duplicate beanName:" + beanName + " but wrong class: " + ProxyUtil.getProxyClass(object) + " expect " + clazz);
        }
        return true;
    }

    /**
     * 注册到本地
     */
    @Override
    public void registerBean(String beanName, Object proxyObject, Class<?> proxyClass) throws Exception{
        // A later registration under the same name replaces the earlier proxy. ConcurrentHashMap
        // rejects null names and objects.
        beanName2Proxy.put(beanName, proxyObject);
    }


    @Override
    public Object getBean(String beanName) throws RuntimeException {
        Object object = beanName2Proxy.get(beanName);
        if (object == null) {
            throw new NoSuchBeanDefinitionException("can not found beanName:" + beanName + "in localContext");
        }
        return object;
    }


    @Override
    public Map<String, Object> getRegisterBeans() {
        // Returns the live shared map itself, so callers see later registrations.
        return beanName2Proxy;
    }
}
