package com.calvatro.soa.client.annotation.register;

import java.util.Map;

/**
 * 代理bean
 */
public interface ProxyBeanContainer {

    /**
     * 获取bean
     */
    Object getBean(String beanName) throws RuntimeException;

    /**
     * 获取注册的bean
     */
    Map<String, Object> getRegisterBeans();
}
