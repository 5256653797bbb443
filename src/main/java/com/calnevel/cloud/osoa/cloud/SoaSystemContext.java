/*
 * Keeps a per-thread map of string context values. The first put in a thread creates the map,
 * setCompanyId stores the company id under COMPANY_ID_KEY, and clean drops the thread's map.
 */
package com.calnevel.cloud.osoa.cloud;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前线程的系统上下文, 随 System-Context 请求头在调用间传递
 */
public class SoaSystemContext {

    public static final String COMPANY_ID_KEY = "companyId";

    private static final ThreadLocal<Map<String, String>> CONTEXT = new ThreadLocal<>();

    /**
     * Static and not thread-local, so one default applies to every thread.
     */
    private static Long defaultCompanyId;

    public static void setDefaultCompanyId(Long companyId) {
        defaultCompanyId = companyId;
    }

    /**
     * 设置公司id, 为null时使用默认公司id
     */
    public static void setCompanyId(Long companyId) {
        // When companyId is null and no default is set, nothing is stored and any earlier value
        // stays.
        Long value = companyId == null ? defaultCompanyId : companyId;
        if (value != null) {
            put(COMPANY_ID_KEY, value.toString());
        }
    }

    public static void put(String key, String value) {
        Map<String, String> contextMap = CONTEXT.get();
        if (contextMap == null) {
            contextMap = new HashMap<>();
            CONTEXT.set(contextMap);
        }
        contextMap.put(key, value);
    }

    public static Map<String, String> getContextMap() {
        // Null until put runs in this thread, and null again after clean.
        return CONTEXT.get();
    }

    public static void clean() {
        CONTEXT.remove();
    }
}
