/*
 * Holds the settings read for one parameter of a client interface method: its name, and any
 * default value, not-null flag and type name taken from a SoaMethodParam annotation.
 */
package com.calvatro.soa.client.annotation.data;

public class AnnotationArgumentConfig {

    private String defaultValue;
    private boolean notNull;
    /**
     * Set from SoaMethodParam.type() even when that is the empty string; without the annotation,
     * this field and defaultValue stay null and notNull stays false.
     */
    private String argsType;
    private String name;

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isNotNull() {
        return notNull;
    }

    public String getArgsType() {
        return argsType;
    }

    public String getName() {
        return name;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setNotNull(boolean notNull) {
        this.notNull = notNull;
    }

    public void setArgsType(String argsType) {
        this.argsType = argsType;
    }

    public void setName(String name) {
        this.name = name;
    }


    @Override
    public String toString() {
        return "AnnotationArgumentConfig(defaultValue=" + this.getDefaultValue() + ", notNull=" + this.isNotNull() + ", argsType=" + this.getArgsType() + ", name=" + this.getName() + ")";
    }
}
