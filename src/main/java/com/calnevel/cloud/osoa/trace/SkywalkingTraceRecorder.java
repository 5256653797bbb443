/*
 * Writes details of an outgoing HTTP call onto the active SkyWalking span through static
 * ActiveSpan calls, so every method here acts on whatever span is current. before tags the path,
 * method, full URI, current thread and System-Context header, while execError, recordError, result
 * and finish add error, response and request-body tags.
 */
package com.calnevel.cloud.osoa.trace;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.skywalking.apm.toolkit.trace.ActiveSpan;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;

/**
 * <p>
 * 默认实现基础的三个信息的记录:{@link SkywalkingTraceRecorder#recordCommonInfo(Kind, RecordType, Object)}， {@link SkywalkingTraceRecorder#recordHttpInfo(String, HttpRequest)}， {@link SkywalkingTraceRecorder#recordSystemContext(HttpRequest)}
 * 客户端用户如有其他更详细的定制化需求，可继承该类实现自定义，比如可以将一些只能在客户端产生的环境变量都同时输出到日志中等等。
 */
public class SkywalkingTraceRecorder {

    /**
     * Names the span with the raw path plus a "(cloud)" suffix, so "/a/b" shows as "/a/b(cloud)".
     * The same raw path is reused as the http.path tag.
     */
    public void before(HttpRequest request) {
        String service = request.getURI().getRawPath();

        ActiveSpan.info(service + "(cloud)");

        recordCommonInfo(Kind.CLIENT, RecordType.CLOUD, request);
        recordHttpInfo(service, request);
        recordSystemContext(request);
    }

    /**
     * Uses the exception message, or the simple class name when the message is null, so a bare
     * NullPointerException gives "NullPointerException". Both message tags are skipped when that
     * text is blank, but the stack-trace tag is still written.
     */
    void execError(Throwable throwable) {
        String message = null;

        if (throwable != null) {
            message = throwable.getMessage();
            if (message == null) {
                message = throwable.getClass().getSimpleName();
            }
        }

        if (StringUtils.isNotBlank(message)) {
            ActiveSpan.tag("error.message", message);
            ActiveSpan.tag("error", message);
        }

        ActiveSpan.tag("error.detail", ExceptionUtils.getStackTrace(throwable));

    }

    void result(String responseContent) {
        ActiveSpan.tag("server.response", responseContent);
    }


    /**
     * Does nothing for a null or empty body. Otherwise the code goes into both message tags, and
     * the body, decoded as UTF-8, goes into error.detail.
     */
    void recordError(final byte[] error, final String code) {

        if (error == null || error.length == 0) {
            return;
        }

        ActiveSpan.tag("error.message", code);
        ActiveSpan.tag("error", code);

        try {
            final String value = new String(error, TraceConstant.CHARSET);
            ActiveSpan.tag("error.detail", value);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }


    void finish(final byte[] args) {
        try {

            final String value = new String(args, TraceConstant.CHARSET);
            ActiveSpan.tag("client.send.param(客户端传给服务端的参数)", value);

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private void recordCommonInfo(final Kind kind, final RecordType logType, final Object detail) {
        // 记录当前线程
        ActiveSpan.tag("thread.current", Thread.currentThread().toString());
    }

    private void recordHttpInfo(String service, HttpRequest request) {
        String method = request.getMethod().toString();

        tag("http.path", service);
        tag("http.method", method);
        tag("client.http.path", request.getURI().toString());
    }


    /**
     * Copies the first System-Context value, the header RestClientUtils fills with the JSON
     * context map. No tag is written when the headers are null or the value is blank.
     */
    private void recordSystemContext(HttpRequest request) {
        final HttpHeaders headers = request.getHeaders();

        if (null == headers) {
            return;
        }

        final String systemContextStr = headers.getFirst("System-Context");

        if (StringUtils.isBlank(systemContextStr)) {
            return;
        }

        tag("header.system-context", systemContextStr);
    }


    /**
     * Empty values are still tagged: null becomes the text "null" and an empty string stays empty,
     * so the tag key always appears.
     */
    public static void tag(final String tag, String value) {
        // check value
        if (StringUtils.isEmpty(value)) {
            value = String.valueOf(value);
        }
        ActiveSpan.tag(tag, value);
    }

}
