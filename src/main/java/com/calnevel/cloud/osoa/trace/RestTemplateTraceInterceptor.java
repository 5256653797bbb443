/*
 * Wraps each RestTemplate call in a trace record when TraceSwitch is on, and passes the call
 * straight through when it is off. With tracing on, the recorder sees the request and its body
 * before the call. The response body is then read fully and recorded either as a result or as an
 * error with its status code. The caller gets a wrapper holding the buffered bytes, because the
 * original stream has been consumed. A failed call is recorded, its response is closed and the
 * exception is rethrown.
 */
package com.calnevel.cloud.osoa.trace;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.StreamUtils;

/**
 * 开启调用链跟踪时, 用 SkywalkingTraceRecorder 记录每次 rest 调用
 */
public class RestTemplateTraceInterceptor implements ClientHttpRequestInterceptor {

    /**
     * One recorder per interceptor instance, used by every call that passes through it.
     */
    private final SkywalkingTraceRecorder recorder = new SkywalkingTraceRecorder();

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        if (!TraceSwitch.isEnable()) {
            return execution.execute(request, body);
        }
        recorder.before(request);
        recorder.finish(body);
        ClientHttpResponse response = null;
        try {
            response = execution.execute(request, body);
            // 先取状态码, 错误响应的响应体才可读; 读出响应体后重新包装, 保证调用方仍可读取
            HttpStatus status = response.getStatusCode();
            // 没有响应体的错误响应, getBody() 会抛出异常, 按空响应体处理
            byte[] responseBody = response.getHeaders().getContentLength() == 0 ? new byte[0] : StreamUtils.copyToByteArray(response.getBody());
            // An unknown Content-Length reads as -1, so only an explicit 0 skips reading the body.
            // A 4xx or 5xx status counts as an error: a 409, for example, records its body with
            // code "409".
            if (status.isError()) {
                recorder.recordError(responseBody, String.valueOf(status.value()));
            } else {
                recorder.result(new String(responseBody, TraceConstant.CHARSET));
            }
            // Returned in place of response, whose body stream is already exhausted; closing the
            // wrapper still closes the original.
            return new BufferedResponse(response, responseBody);
        } catch (IOException | RuntimeException e) {
            // Covers failures while executing, reading the status or reading the body; the
            // response is closed only if one was received.
            recorder.execError(e);
            if (response != null) {
                response.close();
            }
            throw e;
        }
    }

    /**
     * Delegates status and headers to the real response and serves the body from memory.
     */
    private static final class BufferedResponse implements ClientHttpResponse {
        private final ClientHttpResponse response;
        private final byte[] body;

        private BufferedResponse(ClientHttpResponse response, byte[] body) {
            this.response = response;
            this.body = body;
        }

        @Override
        public HttpStatus getStatusCode() throws IOException {
            return response.getStatusCode();
        }

        @Override
        public int getRawStatusCode() throws IOException {
            return response.getRawStatusCode();
        }

        @Override
        public String getStatusText() throws IOException {
            return response.getStatusText();
        }

        @Override
        public HttpHeaders getHeaders() {
            return response.getHeaders();
        }

        @Override
        public InputStream getBody() {
            // Creates a new stream on each call, so the body can be read more than once.
            return new ByteArrayInputStream(body);
        }

        @Override
        public void close() {
            response.close();
        }
    }
}
