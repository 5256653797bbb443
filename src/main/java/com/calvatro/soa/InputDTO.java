/*
 * Generic holder for a single input value of type T.
 */
package com.calvatro.soa;

/**
 * soa 输入参数
 */
public class InputDTO<T> {

    private T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
