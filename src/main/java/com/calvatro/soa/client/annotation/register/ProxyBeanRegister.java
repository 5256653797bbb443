package com.calvatro.soa.client.annotation.register;

/**
 * 代理bean注册接口
 */
public interface ProxyBeanRegister extends ProxyBeanContainer {

    /**
     * 检查是否已经注册
     */
    boolean checkBeanExists(String beanName, Class<?> clazz) throws RuntimeException;

    /**
     * 注册
     */
    void registerBean(String beanName, Object proxyObject, Class<?> proxyClass) throws Exception;

}
