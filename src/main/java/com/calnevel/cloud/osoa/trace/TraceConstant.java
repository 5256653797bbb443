/*
 * Charset name used when trace tags decode byte arrays, plus slash-separated trace switch paths.
 */
package com.calnevel.cloud.osoa.trace;

public class TraceConstant {

    public static final String CHARSET = "UTF-8";

    public static final String TRACE_ZK_ROOT = "/Trace";

    public static final String TRACE_SWITCH_ZK_CLOUD = TRACE_ZK_ROOT + "/CLOUD";

}
