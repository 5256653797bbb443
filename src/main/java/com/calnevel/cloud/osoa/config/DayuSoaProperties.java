/*
 * Bound from configuration keys under the prefix in the annotation, with the nested trace settings
 * bound as their own group.
 */
package com.calnevel.cloud.osoa.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "dayu.soa")
public class DayuSoaProperties {
    // 对应配置 dayu.soa.trace
    @NestedConfigurationProperty
    private TraceProperties trace = new TraceProperties();

    /**
     * Defaults to true when the key is absent.
     */
    private boolean allowDuplicateBean = true;

    public TraceProperties getTrace() {
        return trace;
    }

    public void setTrace(TraceProperties trace) {
        this.trace = trace;
    }

    public boolean isAllowDuplicateBean() {
        return allowDuplicateBean;
    }

    public void setAllowDuplicateBean(boolean allowDuplicateBean) {
        this.allowDuplicateBean = allowDuplicateBean;
    }
}
