/*
 * Turns a client interface annotated with SoaServiceClient into proxy settings: service versions,
 * bean names, service id, context path and base path, plus, for each public method, its HTTP
 * method, path, call options and argument descriptions. The constructor runs the service step
 * first, and that step throws on a missing name or an unsupported dubbo setup before any method is
 * examined. The method step first finds overloaded names, then fills specialMethodConfig and
 * methodParameterMapping for each method under the same signature key. Overloaded methods get a
 * path built from an MD5 of their name and parameter types unless an annotation gives one.
 */
package com.calvatro.soa.client.annotation.data;

import com.calvatro.soa.client.annotation.SoaMethodClient;
import com.calvatro.soa.client.annotation.SoaMethodParam;
import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.util.TypeUtils;
import com.calvatro.soa.cloud.util.MD5Utils;
import com.calvatro.soa.common.util.SoaReflectionUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public class AnnotationProxyConfig extends AnnotationBaseConfig {

    private String[] serviceVersion;
    private String[] beanNames;
    private String path;
    private String serviceId;
    private String contextPath;
    private Boolean appendContextPath;


    /**
     * Leaves applicationContext null; environment is never set by either constructor.
     */
    public AnnotationProxyConfig(SoaServiceClient soaServiceClient, Class<?> clazz) {
        this(soaServiceClient, clazz, null);
    }

    public AnnotationProxyConfig(SoaServiceClient soaServiceClient, Class<?> clazz, ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        this.proxyClass = clazz;
        this.soaServiceClient = soaServiceClient;
        // Order matters: proxyClass and soaServiceClient are assigned first, and method setup runs
        // only after service setup has validated the annotation.
        initServiceConfig(soaServiceClient, clazz);
        initMethodConfig(clazz);
    }

    private void initMethodConfig(Class<?> clazz) {
        // getMethods returns only public methods, including those inherited from superinterfaces.
        Method[] methods = clazz.getMethods();

        Set<String> override = new HashSet<>();
        Set<String> methodNameSet = new HashSet<>();
        // A name seen twice lands in override, so all its variants count as overloaded; for
        // example, find(String) and find(Long) both get isOverride true.
        for (Method m : methods) {
            boolean add = methodNameSet.add(m.getName());
            if (!add) {
                // 如果方法名有重复 则进行重载处理
                override.add(m.getName());
            }
        }
        // 获得接口上方法以及参数数量 名称
        for (Method method : methods) {
            // 初始化特殊配置
            AnnotationMethodConfig methodConfig = new AnnotationMethodConfig();
            methodConfig.setName(method.getName());
            // The call options are copied only when the annotation is present; otherwise they keep
            // MethodConfig's defaults.
            SoaMethodClient methodClient = AnnotatedElementUtils.findMergedAnnotation(method, SoaMethodClient.class);
            if (methodClient != null) {
                methodConfig.setTimeout(methodClient.timeout());
                methodConfig.setRetries(methodClient.retries());
                methodConfig.setMerger(methodClient.merger());
                methodConfig.setValidation(methodClient.validation());
                methodConfig.setLoadbalance(methodClient.loadbalance());
                methodConfig.setSpecificVersion(methodClient.specificVersion());
            }
            methodConfig.setMethod(getRequestMethod(method));
            String methodSignature = SoaReflectionUtils.buildMethodSignature(method);
            // The same object is later changed by initParameterConfig, which sets its path, and
            // the map sees that change.
            specialMethodConfig.put(methodSignature, methodConfig);
            initParameterConfig(method, override.contains(method.getName()), methodConfig);
        }
    }


    /**
     * Records parameter types and argument settings for one method and sets the path on
     * methodConfig, keyed by the same signature used in specialMethodConfig.
     */
    private void initParameterConfig(Method method, boolean isOverride, AnnotationMethodConfig methodConfig) {
        String methodSignature = SoaReflectionUtils.buildMethodSignature(method);
        methodParameterMapping.put(methodSignature, null);
        List<AnnotationArgumentConfig> annotationArgumentConfigs = new ArrayList<>();
        Class<?>[] oldParameterTypes = method.getParameterTypes();
        // With no parameters, the mapping holds an empty type array and a null argument list; an
        // overloaded no-argument method still gets an MD5 path built from its name alone.
        if (oldParameterTypes.length == 0) {
            methodParameterMapping.put(methodSignature, new AnnotationArgumentsConfig(new String[0], isOverride, null));
            methodConfig.setPath(getRequestPath(method, Collections.emptyList(), isOverride));
            return;
        }
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        boolean imitatedOverride = false;
        String[] parameterTypes = new String[oldParameterTypes.length];
        for(int j = 0; j < oldParameterTypes.length; ++j) {
            // Class.getName gives binary names such as "java.lang.String" or "[I" for an int
            // array.
            parameterTypes[j] = oldParameterTypes[j].getName();
        }
        for(int j = 0; j < paramAnnotations.length; ++j) {
            AnnotationArgumentConfig argumentConfig = new AnnotationArgumentConfig();
            for(Annotation specificAnnotation : paramAnnotations[j]) {
                // A non-empty SoaMethodParam.type() replaces the reflected type name at that index
                // and marks the method as having declared types.
                if (specificAnnotation instanceof SoaMethodParam) {
                    String parameterType = ((SoaMethodParam) specificAnnotation).type();
                    if(!"".equals(parameterType)) {
                        parameterTypes[j] = parameterType;
                        imitatedOverride = true;
                    }
                    argumentConfig.setDefaultValue(((SoaMethodParam) specificAnnotation).defaultValue());
                    argumentConfig.setNotNull(((SoaMethodParam) specificAnnotation).notNull());
                    argumentConfig.setArgsType(parameterType);

                }
            }
            // Parameters are read by index j, so this assumes the annotation array and
            // getParameters() line up one to one.
            argumentConfig.setName(this.getParamName(method.getParameters()[j]));
            annotationArgumentConfigs.add(argumentConfig);
        }
        // Types are kept only if the method is overloaded or some parameter declares its own type;
        // otherwise the mapping stores null types.
        if (!isOverride && !imitatedOverride) {
            parameterTypes = null;
        }
        // 如果重载了, 那就将参数的类对应的md5作为path
        if (parameterTypes != null && isOverride) {
            methodConfig.setPath(getRequestPath(method, Arrays.asList(parameterTypes), true));
        } else {
            methodConfig.setPath(getRequestPath(method, Collections.emptyList(), false));
        }
        AnnotationArgumentsConfig annotationArgumentsConfig = new AnnotationArgumentsConfig(parameterTypes, isOverride, annotationArgumentConfigs);
        methodParameterMapping.put(methodSignature, annotationArgumentsConfig);
    }


    /**
     * Name order: SoaMethodParam.value, then RequestParam.value, then the reflected name, which is
     * "arg0", "arg1" and so on unless the class was compiled with -parameters.
     */
    private String getParamName(Parameter parameter) {
        SoaMethodParam methodParam = AnnotatedElementUtils.findMergedAnnotation(parameter, SoaMethodParam.class);
        if (methodParam != null && !StringUtils.isEmpty(methodParam.value())) {
            return methodParam.value();
        }
        RequestParam requestParam = AnnotatedElementUtils.findMergedAnnotation(parameter, RequestParam.class);
        if (requestParam != null && !StringUtils.isEmpty(requestParam.value())) {
            return requestParam.value();
        }
        return parameter.getName();
    }


    /**
     * 初始化服务配置
     */
    private void initServiceConfig(SoaServiceClient soaServiceClient, Class<?> clazz) {
        String originalClassName = clazz.getName();
        // Takes the simple class name and lowers its first letter, so com.x.UserApi becomes
        // "userApi", or "soaServiceClient.userApi" when useRest() is true.
        String defaultBeanName = originalClassName.substring(originalClassName.lastIndexOf(".") + 1);
        defaultBeanName = defaultBeanName.substring(0, 1).toLowerCase() + defaultBeanName.substring(1);
        if (soaServiceClient.useRest()) {
            defaultBeanName = "soaServiceClient." + defaultBeanName;
        }
        this.proxyClass = clazz;
        // 未指定版本时: dubbo不支持, cloud使用默认空版本

        String[] serviceVersions = soaServiceClient.serviceVersion();
        // With no versions listed, dubbo clients are rejected and all other clients get the single
        // default version.
        if (ArrayUtils.isEmpty(serviceVersions)) {
            if (soaServiceClient.useDubbo()) {
                // soa特有
                throw new UnsupportedOperationException("未适配示例云xsoa dubbo协议");
            } else {
                this.serviceVersion = new String[]{DEFAULT_CLOUD_SERVICE_VERSION};
            }
        } else {
            this.serviceVersion = serviceVersions;
        }

        initRestProxyConfig(soaServiceClient, clazz);
        // beanName
        if (ArrayUtils.isNotEmpty(soaServiceClient.beanNames())) {
            this.beanNames = soaServiceClient.beanNames();
        } else {
            this.beanNames = new String[]{defaultBeanName};
        }
    }


    /**
     * 初始化rest代理配置
     */
    private void initRestProxyConfig(SoaServiceClient serviceClient, Class<?> interfaceClass) {
        RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(interfaceClass, RequestMapping.class);
        // 服务名必须配置
        String path = null;
        // serviceId is assigned inside this condition, so it is set even though the next step
        // throws when name() is empty.
        if (serviceClient != null && org.apache.commons.lang3.StringUtils.isNotEmpty(serviceId = serviceClient.name())) {
            contextPath = serviceClient.contextPath();
            appendContextPath = serviceClient.appendContextPath();
            // 取服务路径
            if (StringUtils.isEmpty(path)) {
                path = serviceClient.path();
            }
            // 注解上的路径优先级最高
            if (requestMapping != null && requestMapping.value().length > 0) {
                path = requestMapping.value()[0];
            }
            // 接口名称
            if (StringUtils.isEmpty(path)) {
                path = TypeUtils.simpleType(serviceClient.interfaceName());
            }
            // 服务名称
            if (StringUtils.isEmpty(path)) {
                path = TypeUtils.simpleType(serviceClient.serviceName());
            }
            // 类名
            if (StringUtils.isEmpty(path)) {
                path = TypeUtils.simpleType(interfaceClass.getName());
            }
            this.path = path;
        } else {
            throw new IllegalArgumentException("serviceId or name must not be null");
        }
    }

    /**
     * 获取请求方法
     */
    private RequestMethod getRequestMethod(Method method) {
        // A SoaMethodClient decides the verb on its own; otherwise the first RequestMapping method
        // is used, including one merged from shortcuts such as GetMapping; otherwise POST.
        SoaMethodClient methodClient = AnnotatedElementUtils.findMergedAnnotation(method, SoaMethodClient.class);
        if (methodClient != null) {
            return methodClient.method();
        }
        RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
        if (requestMapping != null && requestMapping.method().length > 0) {
            return requestMapping.method()[0] == null ? RequestMethod.POST : requestMapping.method()[0];
        }
        return RequestMethod.POST;
    }

    /**
     * 获取请求路径
     */
    private String getRequestPath(Method method, List<String> paramTypes, boolean isOverride) {
        // Each later source overwrites the earlier one: MD5 for overloads, then RequestMapping
        // path, then SoaMethodClient path; an empty final value falls back to the method name.
        String path = "";
        if(isOverride) {
            // 重载了, 将参数的类对应的md5作为path
            path = MD5Utils.md5Hex(SoaReflectionUtils.buildMethodSignature(null, method.getName(), paramTypes));
        }
        // Spring注解上的路径
        RequestMapping requestMapping = AnnotatedElementUtils.findMergedAnnotation(method, RequestMapping.class);
        if (requestMapping != null && requestMapping.path().length > 0) {
            path = requestMapping.path()[0];
        }
        SoaMethodClient methodClient = AnnotatedElementUtils.findMergedAnnotation(method, SoaMethodClient.class);
        if (methodClient != null) {
            // When SoaMethodClient is present, its path replaces earlier values even if empty, so
            // an overloaded method whose annotation gives no path ends with its method name, not
            // the MD5.
            path = methodClient.path();
        }
        return StringUtils.isEmpty(path) ? method.getName() : path;
    }

    /**
     * After construction this is never empty: either the annotation's versions or a single default
     * version.
     */
    public String[] getServiceVersion() {
        return serviceVersion;
    }

    public String[] getBeanNames() {
        return beanNames;
    }

    /**
     * Service-level base path, separate from the per-method paths held in AnnotationMethodConfig.
     */
    public String getPath() {
        return path;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getContextPath() {
        return contextPath;
    }

    public Boolean getAppendContextPath() {
        return appendContextPath;
    }

    /**
     * Setters only overwrite stored values; nothing derived from them is recomputed.
     */
    public void setServiceVersion(String[] serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    public void setBeanNames(String[] beanNames) {
        this.beanNames = beanNames;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public void setAppendContextPath(Boolean appendContextPath) {
        this.appendContextPath = appendContextPath;
    }

}
