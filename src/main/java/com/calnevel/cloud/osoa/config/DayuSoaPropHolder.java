/*
 * Static holder that lets code read the bound properties without the container; it stays null
 * until the configuration sets it.
 */
package com.calnevel.cloud.osoa.config;

public class DayuSoaPropHolder {
    private static DayuSoaProperties properties;

    public static void setProperties(DayuSoaProperties properties) {
        DayuSoaPropHolder.properties = properties;
    }

    public static DayuSoaProperties getProperties() {
        return properties;
    }
}
