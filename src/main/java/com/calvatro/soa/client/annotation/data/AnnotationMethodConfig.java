/*
 * Per-method call settings: the inherited call options plus a version list, a request path and an
 * HTTP method, all filled from a method's annotations.
 */
package com.calvatro.soa.client.annotation.data;

import java.util.Arrays;

import org.springframework.web.bind.annotation.RequestMethod;

public class AnnotationMethodConfig extends MethodConfig {
    /**
     * Copied from SoaMethodClient.specificVersion(); stays null when the method has no
     * SoaMethodClient.
     */
    private String[] specificVersion;
    /**
     * Result of getRequestPath: an annotation path, an MD5 of the signature for overloaded
     * methods, or the method name.
     */
    private String path;
    private RequestMethod method;

    public String[] getSpecificVersion() {
        return specificVersion;
    }

    public String getPath() {
        return path;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public void setSpecificVersion(String[] specificVersion) {
        this.specificVersion = specificVersion;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMethod(RequestMethod method) {
        this.method = method;
    }


    @Override
    public String toString() {
        // deepToString prints "null" for a null array instead of throwing.
        return "AnnotationMethodConfig(specificVersion=" + Arrays.deepToString(this.getSpecificVersion()) + ", path=" + this.getPath() + ", method=" + this.getMethod() + ")";
    }

}
