/*
 * Shared string constants: two hyphenated header-style names and two camel-case keys for
 * context-path metadata.
 */
package com.calvatro.soa.constant;

public class CloudConstants {

    public static final String USE_CUSTOMER_PARAM_RESOLVE = "Use-Customer-Param-Resolve";

    public static final String RPC_REQUEST  = "Rpc-Request";

    public static final String METADATA_CLOUD_CONTEXT_PATH = "cloudContextPath";

    public static final String METADATA_CONTEXT_PATH = "contextPath";

}
