/*
 * Holds one process-wide Consumer of InputDTO, which initialize replaces under the class lock and
 * which subclasses or code in the same package read.
 */
package com.calvatro.soa;

import java.util.function.Consumer;

/**
 * 输入参数填充器
 */
public class InputDTOStuffer {

    /**
     * 输入参数处理器
     */
    protected static Consumer<InputDTO> INPUT_DTO_CONSUMER;

    /**
     * 初始化填充器
     *
     * @param inputDTOFill 填充器
     */
    public static synchronized void initialize(Consumer<InputDTO> inputDTOFill) {
        INPUT_DTO_CONSUMER = inputDTOFill;
    }
}
