/*
 * Finds the interfaces an object exposes. A non-AOP object gives its class's own interfaces, and a
 * Spring JDK dynamic proxy gives the interfaces it was configured with, read by reflection. CGLIB
 * proxies and any reflection failure give an empty set.
 */
package com.calvatro.soa.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.aop.framework.AdvisedSupport;
import org.springframework.aop.framework.AopProxy;
import org.springframework.aop.support.AopUtils;

public class ProxyUtil {

    public static Set<Class<?>> getProxyClass(Object proxy) {
        if (!AopUtils.isAopProxy(proxy)) {
            // getInterfaces lists only interfaces the class itself declares, not inherited ones.
            return new HashSet<>(Arrays.asList(proxy.getClass().getInterfaces()));
        }
        if (Proxy.isProxyClass(proxy.getClass())) {
            //jdk
            Field h = null;
            try {
                // Walks from the proxy's superclass field h to the handler's advised
                // configuration; any missing field or failed cast lands in the catch.
                h = proxy.getClass().getSuperclass().getDeclaredField("h");
                h.setAccessible(true);
                AopProxy aopProxy = (AopProxy) h.get(proxy);
                Field advised = aopProxy.getClass().getDeclaredField("advised");
                advised.setAccessible(true);
                Class<?>[] proxyInterfaceList = ((AdvisedSupport) advised.get(aopProxy)).getProxiedInterfaces();
                return new HashSet<>(Arrays.asList(proxyInterfaceList));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (AopUtils.isCglibProxy(proxy)) {
            //cglib
            //todo 增强没有指定接口的类型
            return Collections.emptySet();
        }
        return Collections.emptySet();
    }
}
