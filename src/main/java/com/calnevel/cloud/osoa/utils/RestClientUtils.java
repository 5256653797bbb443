/*
 * Performs a remote SOA call over HTTP. It builds the URL from service id, interface, optional
 * version and method path, stores a read timeout in TimeoutContext, serializes the arguments to
 * JSON and sends them through the shared SoaRestTemplate according to the request method. The
 * response bytes are then decoded into the return type. initRestTemplate must run before invoke,
 * which reads the stored template.
 */
package com.calnevel.cloud.osoa.utils;

import com.alibaba.fastjson.JSON;
import com.calnevel.cloud.osoa.cloud.SoaSystemContext;
import com.calnevel.cloud.osoa.rest.DynamicTimeoutHttpRequestFactory;
import com.calnevel.cloud.osoa.rest.SoaRestTemplate;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentConfig;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.cloud.constant.RestHeaderConstants;
import com.calvatro.soa.filter.GrayFilter;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * http请求
 */
public class RestClientUtils {
    private static final Logger log = LoggerFactory.getLogger(RestClientUtils.class);

    /**
     * Shared by every invoke call; stays null until initRestTemplate stores one.
     */
    private static SoaRestTemplate soaRestTemplate = null;

    /**
     * 初始化
     *
     * @param soaRestTemplate soaRestTemplate
     */
    public static void initRestTemplate(SoaRestTemplate soaRestTemplate) {
        // Double-checked under a lock, so once a non-null template is stored, later calls are
        // ignored.
        if (RestClientUtils.soaRestTemplate == null) {
            synchronized (SoaRestTemplate.class) {
                if (RestClientUtils.soaRestTemplate == null) {
                    RestClientUtils.soaRestTemplate = soaRestTemplate;
                }
            }
        }
    }


    /**
     * args serve twice: they are encoded as the JSON body and passed to the template as URI
     * variables that fill any {name} placeholders in the URL. PUT, DELETE and any method outside
     * the four cases leave result null, so invoke returns null for them.
     */
    public static Object invoke(String serviceId, String interfaceName, String serviceVersion, Method method, Object[] args, Type genericReturnType, AnnotationMethodConfig methodProxyConfig, AnnotationArgumentsConfig argumentsConfig, RequestMethod requestMethod, AnnotationBaseConfig annotationBaseConfig) throws Exception {
        byte[] result = null;
        String url = resolveUrl(methodProxyConfig.getPath(), serviceId, interfaceName, serviceVersion);

        try {
            SoaRestTemplate restTemplate = soaRestTemplate;

            // 设置超时时间
            Integer methodTimeout = methodProxyConfig.getTimeout();

            Integer classTimeout = annotationBaseConfig.getSoaServiceClient().timeout();
            prepareTimeout(methodTimeout, classTimeout);

            /* 参数序列化 */
            String params = JsonCallSerializeUtils.encodeParams2String(args);
            switch (requestMethod) {
                case POST: {
                    HttpHeaders headers = RestHeaderConstants.defaultHeader();
                    requestHeaderFillWithContext(headers);
                    HttpEntity<?> httpEntity = new HttpEntity<>(params, headers);

                    ResponseEntity<byte[]> responseEntity = restTemplate.postForEntity(url, httpEntity, byte[].class, args);
                    result = responseEntity.getBody();
                    HttpStatus statusCode = responseEntity.getStatusCode();
                    // 异常响应在此做转化, 直接返回响应体文本
                    if (statusCode.series() != HttpStatus.Series.SERVER_ERROR && statusCode.series() != HttpStatus.Series.CLIENT_ERROR) {

                    } else {
                        // For 4xx or 5xx the body is returned as raw UTF-8 text instead of being
                        // decoded, so the caller gets a String whatever the declared return type.
                        // A missing body fails the Assert with IllegalArgumentException.
                        Assert.notNull(result, "response body byte array 不能为null");
                        return new String(result, StandardCharsets.UTF_8);
                    }
                    break;
                }
                case PUT: {
                    restTemplate.put(url, params, args);
                    break;
                }
                case GET: {
                    // query params
                    String queryString = getQueryString(argumentsConfig);
                    // Appends placeholders such as ?id={id}&type={type}. RestTemplate fills them
                    // from args in order, so args (5, "a") give ?id=5&type=a.
                    if (!StringUtils.isEmpty(queryString)) {
                        url += "?" + queryString;
                    }
                    ResponseEntity<byte[]> getEntity = restTemplate.getForEntity(url, byte[].class, args);
                    result = getEntity.getBody();
                    HttpStatus statusCode = getEntity.getStatusCode();
                    // 异常响应在此做转化, 直接返回响应体文本
                    if (statusCode.series() != HttpStatus.Series.SERVER_ERROR && statusCode.series() != HttpStatus.Series.CLIENT_ERROR) {

                    } else {
                        Assert.notNull(result, "response body byte array 不能为null");
                        return new String(result, StandardCharsets.UTF_8);
                    }
                    break;
                }
                case DELETE: {
                    restTemplate.delete(url, args);
                    break;
                }
            }
            return JsonCallSerializeUtils.decodeParams(result, genericReturnType);
        } finally {
            // Runs on every exit, including error-body returns and exceptions, so a timeout set
            // for this call is not left in the context for the next one.
            DynamicTimeoutHttpRequestFactory.TimeoutContext.remove();
        }
    }

    /**
     * get url query string url?key1={key1}&key2={key2}, 参数值作为 uri 变量由 RestTemplate 展开并编码
     */
    private static String getQueryString(AnnotationArgumentsConfig argumentsConfig) {
        // Argument names id and type give "id={id}&type={type}". A null config or an empty list
        // gives "", so no "?" is appended.
        if (argumentsConfig != null) {
            StringBuilder queryStringBuilder = new StringBuilder();
            List<AnnotationArgumentConfig> argumentConfigs = argumentsConfig.getArgumentConfigs();
            for (int i = 0; i < argumentConfigs.size(); i++) {
                String requestParamName = argumentConfigs.get(i).getName();
                String requestParamValue = "{" + requestParamName + "}";
                if (i == 0) {
                    queryStringBuilder.append(requestParamName).append("=").append(requestParamValue);
                } else {
                    queryStringBuilder.append("&").append(requestParamName).append("=").append(requestParamValue);
                }
            }
            return queryStringBuilder.toString();
        } else {
            return "";
        }
    }

    /**
     * @param methodTimeout soa接口中方法上的@SoaServiceClient的timeout 配置或者占位符配置（优先级高）
     * @param classTimeout  soa代理类标签上的timeout 配置
     */
    private static void prepareTimeout(Integer methodTimeout, Integer classTimeout) {

        //使用方法级别的超时设置，因为有注解上一层的默认值
        if (methodTimeout != null && methodTimeout > 0) {
            // A positive method timeout wins, otherwise a positive class timeout is used. So
            // (null, 3000) sets 3000, and (0, 0) sets nothing.
            DynamicTimeoutHttpRequestFactory.TimeoutContext.setReadTimeout(methodTimeout);
        } else if (classTimeout > 0) {
            DynamicTimeoutHttpRequestFactory.TimeoutContext.setReadTimeout(classTimeout);
        }
    }

    private static String resolveUrl(String path, String serviceId, String interfaceName, String serviceVersion) {
        final StringBuilder urlBuilder = new StringBuilder().append(serviceId).append("/");
        urlBuilder.append(interfaceName).append("/");
        if (StringUtils.hasText(serviceVersion)) {
            urlBuilder.append(serviceVersion).append("/");
        }
        urlBuilder.append(path);
        return HttpPathUtils.requestUrl(urlBuilder.toString());
    }


    /**
     * Logs any failure with its stack trace and rethrows it unchanged, so the POST request is
     * never sent.
     */
    private static void requestHeaderFillWithContext(HttpHeaders headers) {
        try {
            fillWithGrayInfo(headers);
            fillWithSoaSystemContextInfo(headers);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw ex;
        }
    }

    /**
     * Each gray header is added only when its value is non-null. With no stored gray info, nothing
     * is added.
     */
    private static void fillWithGrayInfo(HttpHeaders headers) {
        GrayFilter.GrayHeaderInfo grayHeaderInfo = GrayFilter.GRAY_HEADER_INFO_DATA.get();
        String routeTag, grayGroup;
        routeTag = grayHeaderInfo == null ? null : grayHeaderInfo.getRouteTag();
        grayGroup = grayHeaderInfo == null ? null : grayHeaderInfo.getGrayGroup();
        if (routeTag != null) {
            headers.add(GrayFilter.ROUTE_TAG_KEY, routeTag);
        }
        if (grayGroup != null) {
            headers.add(GrayFilter.GRAY_GROUP, grayGroup);
        }
    }

    /**
     * Serializes the whole context map into one JSON value under System-Context, replacing any
     * existing value; this is the header SkywalkingTraceRecorder.recordSystemContext reads. A null
     * or empty map adds no header.
     */
    private static void fillWithSoaSystemContextInfo(HttpHeaders headers){
        Map<String,String> contextMap=SoaSystemContext.getContextMap();
        if(contextMap==null || contextMap.isEmpty()){
            return;
        }

        headers.put("System-Context", Collections.singletonList(JSON.toJSONString(contextMap)));
    }
}
