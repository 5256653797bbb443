/*
 * Rewrites the URI of a load-balanced request so that context paths from the chosen service
 * instance's metadata are inserted in front of the request path. Only ServiceRequestWrapper
 * requests whose instance carries at least one of the two context-path metadata keys are changed.
 * Every other request, and any request whose rewrite throws, is returned untouched. The rewrite
 * sets the wrapped delegate's private "uri" field through reflection and returns the same wrapper
 * object, so later reads of the delegate's URI see the new value.
 */
package com.calvatro.soa.cloud.ribbon.transformer;

import com.calnevel.cloud.osoa.utils.HttpPathUtils;
import com.calvatro.soa.cloud.constant.CloudConstants;
import com.google.common.base.Strings;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestTransformer;
import org.springframework.cloud.client.loadbalancer.ServiceRequestWrapper;
import org.springframework.http.HttpRequest;

public class ContextPathLoadBalancerRequestTransformer implements LoadBalancerRequestTransformer {

    private static final Logger log = LoggerFactory.getLogger(ContextPathLoadBalancerRequestTransformer.class);

    @Override
    public HttpRequest transformRequest(HttpRequest request, ServiceInstance instance) {
        URI original = null;
        if (request instanceof ServiceRequestWrapper) {
            try {
                ServiceRequestWrapper serviceRequestWrapper = (ServiceRequestWrapper) request;
                original = serviceRequestWrapper.getRequest().getURI();
                String scheme = original.getScheme();
                // Host and port come from the wrapped request's own URI; only the instance's
                // metadata is consulted.
                String host = original.getHost();
                // getPort is -1 when the URI has no explicit port, and in that case no ":port"
                // part is added.
                int port = original.getPort();
                // A null metadata map throws here and falls into the catch, which leaves the
                // request unchanged.
                Map<String, String> metadata = instance.getMetadata();
                if (metadata.containsKey(CloudConstants.METADATA_CLOUD_CONTEXT_PATH) || metadata.containsKey(CloudConstants.METADATA_CONTEXT_PATH)) {
                    String cloudContextPath = metadata.get(CloudConstants.METADATA_CLOUD_CONTEXT_PATH);
                    String remoteContextPath = metadata.get(CloudConstants.METADATA_CONTEXT_PATH);
                    // Builds host[:port][/remote][/cloud]rawPath[?query][#fragment]. For example,
                    // host "svc", port 8080, remote "api", cloud "v1", path "/users" and query
                    // "id=1" give "svc:8080/api/v1/users?id=1".
                    StringBuilder sb = new StringBuilder();
                    sb.append(host);
                    if (port != -1) {
                        sb.append(":").append(port);
                    }
                    if (StringUtils.isNotBlank(remoteContextPath)) {
                        if(!remoteContextPath.startsWith("/")){
                            sb.append("/");
                        }
                        sb.append(remoteContextPath);
                    }
                    // The cloud context path always gets a "/" prepended, whereas the remote path
                    // gets one only when it lacks it.
                    if (StringUtils.isNotBlank(cloudContextPath)) {
                        sb.append("/").append(cloudContextPath);
                    }
                    // Raw, still-encoded parts are used so that percent-escapes are carried over
                    // without being decoded.
                    sb.append(original.getRawPath());
                    if (!Strings.isNullOrEmpty(original.getRawQuery())) {
                        sb.append("?").append(original.getRawQuery());
                    }
                    if (!Strings.isNullOrEmpty(original.getRawFragment())) {
                        sb.append("#").append(original.getRawFragment());
                    }
                    URI newUri = new URI(HttpPathUtils.requestUrl(scheme + "://",sb.toString()));
                    HttpRequest delegate = serviceRequestWrapper.getRequest();
                    // replace the uri of the wrapped request in place
                    Field field = delegate.getClass().getDeclaredField("uri");
                    field.setAccessible(true);
                    field.set(delegate, newUri);
                    return request;
                }
            } catch (Exception e) {
                log.error("reconstructURI catch exception , with url:{} , server :{} ", original, instance, e);
            }
            return request;
        }
        return request;
    }
}
