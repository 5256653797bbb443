/*
 * Holds one trace switch, which is off unless configuration sets enable to true.
 */
package com.calnevel.cloud.osoa.config;

/**
 * 调用链跟踪配置 dayu.soa.trace
 */
public class TraceProperties {

    private boolean enable = false;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
