/*
 * Finds interfaces marked with @SoaServiceClient during Spring bean initialisation and turns each
 * one into a REST client proxy. afterPropertiesSet first runs the parent's setup. It then scans
 * each comma-separated package in baseScanPath with Reflections, merges the hits with the classes
 * set through specificAnalyseClass, and passes the merged set to analyseClass. Each class yields
 * an AnnotationProxyConfig, which goes to the inherited createProxyAndRegister when REST is
 * enabled.
 */
package com.calvatro.soa.client.annotation.provider;

import com.calnevel.cloud.osoa.starter.SoaProxyClientProvider;
import com.calvatro.soa.client.annotation.SoaServiceClient;
import com.calvatro.soa.client.annotation.data.AnnotationProxyConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.reflections.Reflections;
import org.reflections.scanners.MemberUsageScanner;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.scanners.MethodParameterNamesScanner;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * 分析类上SoaServiceClient注解
 */
public class SoaAnnotationProxyClientProvider extends SoaProxyClientProvider implements InitializingBean, BeanPostProcessor {
    private final static Logger logger = LoggerFactory.getLogger(SoaAnnotationProxyClientProvider.class);

    public static final String DEFAULT_BASE_SCAN_PATH = "ody.soa";

    //basePackage
    private String baseScanPath = DEFAULT_BASE_SCAN_PATH;

    /**
     * Classes to analyse in addition to the scan results. They are added after scanning, so they
     * are handled even outside baseScanPath, and a class found both ways is analysed once.
     */
    private Set<Class<?>> specificAnalyseClass = new HashSet<>();


    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();

        List<String> splitBaseScanPath = new ArrayList<>();
        Set<Class<?>> allClass = new HashSet<>();

        // Delimiters are not returned and empty tokens are skipped, so "ody.soa, com.x,," yields
        // ["ody.soa", "com.x"]. An empty baseScanPath scans nothing and leaves only
        // specificAnalyseClass.
        StringTokenizer tokenizer = new StringTokenizer(baseScanPath, ",", false);
        while (tokenizer.hasMoreTokens()) {
            splitBaseScanPath.add(tokenizer.nextToken().trim());
        }
        for (String scanPath : splitBaseScanPath) {
            Reflections reflections = new Reflections(scanPath, new Scanner[]{new SubTypesScanner(false), new MethodParameterNamesScanner(),
                    new MethodAnnotationsScanner(), new MemberUsageScanner(), new TypeAnnotationsScanner()});
            Set<Class<?>> classes = reflections.getTypesAnnotatedWith(SoaServiceClient.class);
            if (classes != null && !classes.isEmpty()) {
                // Hits from every package go into one HashSet, so a class reached from overlapping
                // packages is analysed once.
                allClass.addAll(classes);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("SoaAnnotationClientProvider use baseScanPath: {} found {} ", baseScanPath, allClass);
        }
        allClass.addAll(specificAnalyseClass);
        analyseClass(allClass);
    }


    public void analyseClass(Set<Class<?>> classes) throws Exception {
        if (classes == null || classes.isEmpty()) {
            return;
        }
        // An exception from any class, such as the Dubbo rejection, stops this loop and propagates
        // out of afterPropertiesSet, so the remaining classes get no proxy.
        for (Class<?> clazz : classes) {
            analyseClass(clazz);
        }
    }

    public void analyseClass(Class<?> clazz) throws Exception {
        // Classes from specificAnalyseClass bypass the scan and may lack the annotation; such a
        // class is only logged and skipped.
        if (!clazz.isAnnotationPresent(SoaServiceClient.class)) {
            logger.warn("not found annotation @SoaServiceClient in clazz {}", clazz);
            return;
        }
        SoaServiceClient serviceClient = clazz.getAnnotation(SoaServiceClient.class);
        AnnotationProxyConfig annotationProxyConfig = new AnnotationProxyConfig(serviceClient, clazz);
        //dubbo协议
        if (serviceClient.useDubbo()) {
            // Dubbo is checked before REST, so a class with both flags fails here and gets no REST
            // proxy. A class with neither flag produces nothing.
            throw new UnsupportedOperationException("未适配欧电云osoa dubbo协议");
        }
        if (serviceClient.useRest()) {//rest协议
            createProxyAndRegister(annotationProxyConfig);
        }
    }


    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }


    public String getBaseScanPath() {
        return baseScanPath;
    }

    public void setBaseScanPath(String baseScanPath) {
        this.baseScanPath = baseScanPath;
    }


    public Set<Class<?>> getSpecificAnalyseClass() {
        return specificAnalyseClass;
    }

    public void setSpecificAnalyseClass(Set<Class<?>> specificAnalyseClass) {
        this.specificAnalyseClass = specificAnalyseClass;
    }
}
