/*
 * Holds the bean name under which the shared load-balanced RestTemplate is registered.
 */
package com.calnevel.cloud.osoa.config;

public interface Constant {
    String Load_Balanced_Rest_Template = "soaLoadBalancedRestTemplate";
}
