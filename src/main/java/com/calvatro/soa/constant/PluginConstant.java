/*
 * Six snake-case string keys, for company, business code and type, sub-business code, chain code
 * and admit node, so callers share one spelling.
 */
package com.calvatro.soa.constant;

/**
 * 已有属性若为常用属性，新增的属性也加到这个类吧，统一管理
 */
public class PluginConstant {

    public static final String MP_KEY_COMPANY = "company_id";

    public static final String MP_KEY_BUSINESS_CODE = "business_code";

    public static final String MP_KEY_BUSINESS_TYPE = "business_type";

    public static final String MP_KEY_SUB_BUSINESS_CODE = "sub_business_code";

    public static final String MP_KEY_CHAIN_CODE = "p2p_chain_code";

    public static final String MP_KEY_CHAIN_ADMIT_NODE = "admit_node";

}
