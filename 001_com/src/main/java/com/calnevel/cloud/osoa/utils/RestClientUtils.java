package com.calnevel.cloud.osoa.utils;

import com.calnevel.cloud.osoa.rest.DynamicTimeoutHttpRequestFactory;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentConfig;
import com.calvatro.soa.client.annotation.data.AnnotationArgumentsConfig;
import com.calvatro.soa.client.annotation.data.AnnotationBaseConfig;
import com.calvatro.soa.client.annotation.data.AnnotationMethodConfig;
import com.calvatro.soa.cloud.constant.RestHeaderConstants;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.client.RestTemplate;

public class RestClientUtils {


    public static Object invoke(String serviceId, String interfaceName, String serviceVersion, Method method, Object[] args, Type genericReturnType, AnnotationMethodConfig methodProxyConfig, AnnotationArgumentsConfig argumentsConfig, RequestMethod requestMethod, AnnotationBaseConfig annotationBaseConfig) throws Exception {

        byte[] result = null;
        String url = resolveUrl(methodProxyConfig.getPath(), serviceId, interfaceName, serviceVersion);
        try {
            RestTemplate restTemplate = (RestTemplate) SpringContextHolder.getBean("soaLoadBalancedRestTemplate");

            // 设置超时时间
            Integer methodTimeout = methodProxyConfig.getTimeout();
            Integer classTimeout = annotationBaseConfig.getSoaServiceClient().timeout();
            prepareTimeout(methodTimeout, classTimeout);

            /* 参数序列化 */
            String params = JsonCallSerializeUtils.encodeParams2String(args);
            switch (requestMethod) {
                case POST:
                    final ResponseEntity<byte[]> responseEntity = restTemplate.postForEntity(url,
                        new HttpEntity<Object>(params, RestHeaderConstants.DEFAULT_HEADER), byte[].class, args);
                    result = responseEntity.getBody();

                    HttpStatus statusCode = responseEntity.getStatusCode();
                    // 异常响应在此做转化, 直接返回响应体文本
                    if (statusCode.series() == HttpStatus.Series.SERVER_ERROR || statusCode.series() == HttpStatus.Series.CLIENT_ERROR) {
                        Assert.notNull(result, "response body byte array 不能为null");
                        return new String(result);
                    }
                    break;
                case PUT:
                    restTemplate.put(url, params, args);
                    break;
                case GET:
                    // query params
                    String queryString = getQueryString(args, argumentsConfig);
                    if (!StringUtils.isEmpty(queryString)) {
                        url += ("?" + queryString);
                    }
                    final ResponseEntity<byte[]> getEntity = restTemplate.getForEntity(url, byte[].class, args);
                    result = getEntity.getBody();

                    HttpStatus getStatusCode = getEntity.getStatusCode();
                    // 异常响应在此做转化, 直接返回响应体文本
                    if (getStatusCode.series() == HttpStatus.Series.SERVER_ERROR || getStatusCode.series() == HttpStatus.Series.CLIENT_ERROR) {
                        Assert.notNull(result, "response body byte array 不能为null");
                        return new String(result);
                    }
                    break;
                case DELETE:
                    restTemplate.delete(url, args);
                    break;
                default:
                    break;
            }

            return JsonCallSerializeUtils.decodeParams(result, genericReturnType);
        } finally {
            DynamicTimeoutHttpRequestFactory.TimeoutContext.remove();
        }
    }


    /**
     * get url query string url?key1=value&key2=xxx&key3=1
     */
    private static String getQueryString(Object[] args, AnnotationArgumentsConfig argumentsConfig) {
        if (argumentsConfig != null) {
            StringBuilder queryStringBuilder = new StringBuilder();
            List<AnnotationArgumentConfig> argumentConfigs = argumentsConfig.getArgumentConfigs();
            for (int i = 0; i < argumentConfigs.size(); i++) {
                String requestParamName = argumentConfigs.get(i).getName();
                String requestParamValue = String.valueOf(args[i]);
                if (i == 0) {
                    queryStringBuilder.append(requestParamName).append("=").append(requestParamValue);
                } else {
                    queryStringBuilder.append("&").append(requestParamName).append("=").append(requestParamValue);
                }
            }
            return queryStringBuilder.toString();
        }
        return "";
    }

    private static void prepareTimeout(Integer methodTimeout, Integer classTimeout) {
        if (methodTimeout != null && methodTimeout > 0) {
            DynamicTimeoutHttpRequestFactory.TimeoutContext.setReadTimeout(methodTimeout);
        } else if (classTimeout > 0) {
            DynamicTimeoutHttpRequestFactory.TimeoutContext.setReadTimeout(classTimeout);
        }
    }


    private static String resolveUrl(String path, String serviceId, String interfaceName, String serviceVersion) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(serviceId).append("/");
        urlBuilder.append(interfaceName).append("/");
        if (StringUtils.hasText(serviceVersion )) {
            urlBuilder.append(serviceVersion).append("/");
        }
        urlBuilder.append(path);
        return HttpPathUtils.requestUrl(urlBuilder.toString());
    }

}
