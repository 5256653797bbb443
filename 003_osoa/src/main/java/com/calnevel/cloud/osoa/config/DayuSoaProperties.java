package com.calnevel.cloud.osoa.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

@ConfigurationProperties(prefix = "dayu.soa")
public class DayuSoaProperties {
    // 对应配置 dayu.soa.trace
    @NestedConfigurationProperty
    private TraceProperties trace=new TraceProperties();

    public TraceProperties getTrace() {
        return trace;
    }

    public void setTrace(TraceProperties trace) {
        this.trace = trace;
    }
}
