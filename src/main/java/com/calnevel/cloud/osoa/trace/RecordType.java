/*
 * Kinds of call a trace record can describe; CLOUD is the only one.
 */
package com.calnevel.cloud.osoa.trace;

public enum RecordType {
    /**
     * cloud(http) 调用
     */
    CLOUD,
}
