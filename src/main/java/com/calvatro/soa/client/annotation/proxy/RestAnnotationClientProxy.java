/*
 * Intercepts calls on a client interface proxy and turns each abstract interface method into a
 * REST call through RestClientUtils. Each instance serves one entry of the config's parallel
 * serviceVersion and beanNames arrays, chosen by index at construction. Methods declared by Object
 * run on the interceptor itself, and interface default methods run their own body against the
 * proxy. Every other method is matched by signature to per-method settings in the
 * AnnotationBaseConfig, its version is checked, and then the call is made.
 */
package com.calvatro.soa.client.annotation.proxy;

import com.alibaba.fastjson.JSON;
import com.calnevel.cloud.osoa.utils.RestClientUtils;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;
import com.calvatro.soa.common.util.SoaReflectionUtils;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.ProxyMethodInvocation;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 欧电云osoa rest代理实现类
 */
public class RestAnnotationClientProxy implements MethodInterceptor {

    private final static Logger log = LoggerFactory.getLogger(RestAnnotationClientProxy.class);
    private final Set<String> overrideMethodNameSet = new HashSet<>();
    private final AnnotationBaseConfig annotationBaseConfig;

    private Class<?> proxyClass;

    private String serviceVersion;

    private String beanName;

    private Integer index;

    private String serviceId;

    private String interfaceName;

    private String contextPath;

    private Boolean appendContextPath;

    /**
     * index selects one element from both getServiceVersion() and getBeanNames(), so both arrays
     * need at least index + 1 elements. For example, versions {"1.0","2.0"} with index 1 give a
     * proxy for "2.0" under the second bean name.
     */
    public RestAnnotationClientProxy(AnnotationProxyConfig annotationProxyConfig, Integer index) {
        this.annotationBaseConfig = annotationProxyConfig;
        this.serviceId = annotationProxyConfig.getServiceId();
        this.interfaceName = annotationProxyConfig.getPath();
        this.contextPath = annotationProxyConfig.getContextPath();
        this.appendContextPath = annotationProxyConfig.getAppendContextPath();
        this.proxyClass = annotationProxyConfig.getProxyClass();
        this.serviceVersion = annotationProxyConfig.getServiceVersion()[index];
        this.beanName = annotationProxyConfig.getBeanNames()[index];
        this.index = index;
    }



    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        Method method = invocation.getMethod();
        Type genericReturnType = method.getGenericReturnType();
        // equals, hashCode and toString are answered by this interceptor rather than by a remote
        // call, so their results describe the interceptor, not the proxy.
        if (method.getDeclaringClass().equals(Object.class)) {
            return method.invoke(this, invocation.getArguments());
        }
        if (method.isDefault()) {
            // 接口的默认方法在代理对象上执行其自身的实现
            Class<?> declaringClass = method.getDeclaringClass();
            // unreflectSpecial runs the interface's own default body, and binding it to the proxy
            // sends any interface methods it calls back through this interceptor. The cast
            // requires a Spring AOP invocation that exposes its proxy.
            return MethodHandles.privateLookupIn(declaringClass, MethodHandles.lookup()).unreflectSpecial(method, declaringClass)
                    .bindTo(((ProxyMethodInvocation) invocation).getProxy()).invokeWithArguments(args);
        }
        // This check comes after the Object and default-method branches, so those still work on a
        // proxy that has no serviceId.
        if (StringUtils.isEmpty(serviceId)) {
            throw new IllegalArgumentException("serviceId must not be null.");
        }

        // The signature built from declaring class, name and parameter types is the key into both
        // config maps. Only specialMethodConfig is checked for it, so argumentsConfig is null when
        // the parameter mapping has no entry.
        String signature = SoaReflectionUtils.buildMethodSignature(method.getDeclaringClass(), method.getName(), method.getParameterTypes());
        Map<String, AnnotationMethodConfig> specialMethodConfig = annotationBaseConfig.getSpecialMethodConfig();
        if (!specialMethodConfig.containsKey(signature)) {
            log.error("method not register {}", signature);
            throw new RuntimeException("method not register " + signature);
        }
        Map<String, AnnotationArgumentsConfig> methodParameterMapping = annotationBaseConfig.getMethodParameterMapping();
        AnnotationArgumentsConfig argumentsConfig = methodParameterMapping.get(signature);
        AnnotationMethodConfig methodProxyConfig = specialMethodConfig.get(signature);


        return invoke(method, args, genericReturnType, methodProxyConfig, argumentsConfig);
    }


     public Object invoke(Method method, Object[] args, Type genericReturnType,
                          AnnotationMethodConfig methodProxyConfig, AnnotationArgumentsConfig argumentsConfig) throws Exception {
        // A call with null arguments is treated as an empty argument array.
        if (args == null) {
            args = new Object[0];
        }
        // A missing version becomes "" and is written back into the field, so getServiceVersion
        // returns "" after the first call.
        if(serviceVersion == null){
            serviceVersion = "";
        }
        String[] specialMethodVersion = methodProxyConfig.getSpecificVersion();
        RequestMethod requestMethod = methodProxyConfig.getMethod();

        // An empty or null specificVersion accepts any service version; otherwise this proxy's
        // version must be listed. For example, specificVersion {"1.0","2.0"} with serviceVersion
        // "3.0" throws here before any request is sent.
        if (ArrayUtils.isNotEmpty(specialMethodVersion) && !ArrayUtils.contains(specialMethodVersion, serviceVersion)) {
            throw new UnsupportedOperationException("soaServiceClient " + method.getName() + " need serviceVersion " + ArrayUtils.toString(specialMethodVersion));
        }
         try {
             return RestClientUtils.invoke(serviceId, interfaceName,  serviceVersion, method, args, genericReturnType, methodProxyConfig, argumentsConfig, requestMethod, annotationBaseConfig);

         } catch (Exception e) {
            // Failures are logged with service, path, version and the arguments serialised to
            // JSON, then rethrown unchanged to the caller.
            log.error(e.getMessage()+" request serviceId=>{} interfaceName=>{} serviceVersion=>{} request body={}", serviceId, interfaceName, serviceVersion, JSON.toJSONString(args), e);
             throw e;
         }
     }


    public Set<String> getOverrideMethodNameSet() {
        return overrideMethodNameSet;
    }

    public AnnotationBaseConfig getAnnotationBaseConfig() {
        return annotationBaseConfig;
    }

    public Class<?> getProxyClass() {
        return proxyClass;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    public String getBeanName() {
        return beanName;
    }

    public Integer getIndex() {
        return index;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getContextPath() {
        return contextPath;
    }

    public Boolean getAppendContextPath() {
        return appendContextPath;
    }

    public void setProxyClass(Class<?> proxyClass) {
        this.proxyClass = proxyClass;
    }

    public void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public void setAppendContextPath(Boolean appendContextPath) {
        this.appendContextPath = appendContextPath;
    }
}
