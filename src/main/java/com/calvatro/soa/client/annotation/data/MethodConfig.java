/*
 * Mutable holder for one method's call settings, filled through setters; timeout is the only value
 * with a getter.
 */
package com.calvatro.soa.client.annotation.data;

/**
 * 方法调用配置
 */
public class MethodConfig {
    /**
     * Boxed types start as null, so any field whose setter has not run reads as null rather than 0
     * or an empty string.
     */
    private String name;
    private Integer timeout;
    private Integer retries;
    private String merger;
    private String validation;
    private String loadbalance;

    public Integer getTimeout() {
        return timeout;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public void setRetries(Integer retries) {
        this.retries = retries;
    }

    public void setMerger(String merger) {
        this.merger = merger;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public void setLoadbalance(String loadbalance) {
        this.loadbalance = loadbalance;
    }
}
