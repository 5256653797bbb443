/*
 * Decides whether tracing is on: a per-thread override, when set, wins over the global trace
 * property, and remove clears it so the thread falls back to that property.
 */
package com.calnevel.cloud.osoa.trace;

import com.calnevel.cloud.osoa.config.DayuSoaPropHolder;

/**
 * 调用链跟踪开关总开关
 */
public class TraceSwitch {

    // 只针对当前线程起作用
    static final ThreadLocal<Boolean> tempThreadSwitch = new ThreadLocal<>();

    public static boolean isEnable() {
        if (null == tempThreadSwitch.get()) {
            return DayuSoaPropHolder.getProperties().getTrace().isEnable();
        }
        // 如果该线程设置了临时开关，则直接返回临时开关的状态
        return tempThreadSwitch.get();
    }

    /**
     * 清除临时开关
     */
    public static void remove() {
        tempThreadSwitch.remove();
    }

}
