/*
 * Generic holder for a single output value of type T.
 */
package com.calvatro.soa;

/**
 * soa 输出参数
 */
public class OutputDTO<T> {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
