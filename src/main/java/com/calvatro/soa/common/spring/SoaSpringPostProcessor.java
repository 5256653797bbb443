package com.calvatro.soa.common.spring;

import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * soa 的 spring bean 后置处理器
 */
public class SoaSpringPostProcessor implements BeanPostProcessor {
}
