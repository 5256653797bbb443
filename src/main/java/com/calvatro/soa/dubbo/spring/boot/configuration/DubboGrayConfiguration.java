/*
 * Registers one SoaSpringPostProcessor bean; this configuration is imported whenever
 * EnableDubboGrayJsonCall triggers the import selector.
 */
package com.calvatro.soa.dubbo.spring.boot.configuration;

import com.calvatro.soa.common.spring.SoaSpringPostProcessor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Dubbo灰度配置
 *
 */
@Configuration
public class DubboGrayConfiguration {

	@Bean
	public SoaSpringPostProcessor initSoaSpringPostProcessor() {
		return new SoaSpringPostProcessor();
	}
}
