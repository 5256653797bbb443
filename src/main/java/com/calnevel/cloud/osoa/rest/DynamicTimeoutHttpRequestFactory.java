/*
 * Lets each thread choose the read timeout for its HTTP requests. A caller stores a value in
 * TimeoutContext, and prepareConnection reads it each time this factory opens a connection on that
 * thread. The value stays in the thread's map until remove() is called, so later requests from the
 * same thread reuse it.
 */
package com.calnevel.cloud.osoa.rest;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * 按线程上下文设置读超时的请求工厂
 */
public class DynamicTimeoutHttpRequestFactory extends SimpleClientHttpRequestFactory {

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        super.prepareConnection(connection, httpMethod);

        // Set after the superclass call, so this one-second connect timeout replaces whatever the
        // superclass applied.
        connection.setConnectTimeout(1000);
        // For example, a stored 3000 gives a 3000 ms read timeout. An unset value reads as -1 and
        // leaves the connection's existing read timeout in place.
        if (TimeoutContext.getReadTimeout() >= 0) { // 负值表示未设置读超时
            connection.setReadTimeout(TimeoutContext.getReadTimeout());
        }
    }

    public static final class TimeoutContext {
        private static final ThreadLocal<Map<String, Integer>> threadLocal = new ThreadLocal<>();

        private static Map<String, Integer> getTimeoutMapWithInit() {
            if (threadLocal.get() == null) {
                Map<String, Integer> timeoutMap = new HashMap<>();
                threadLocal.set(timeoutMap);
                return timeoutMap;
            }
            return threadLocal.get();
        }


        public static void setReadTimeout(Integer timeout) {
            getTimeoutMapWithInit().put("readTimeout",timeout);
        }

        public static Integer getReadTimeout() {
            Integer readTimeout = getTimeoutMapWithInit().get("readTimeout");
            if (readTimeout == null) {
                return -1;
            }
            return readTimeout;
        }

        public static void remove(){
            threadLocal.remove();
        }
    }

}
