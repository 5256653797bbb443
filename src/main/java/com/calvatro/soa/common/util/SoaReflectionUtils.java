/*
 * Builds text signatures of methods: an optional class name and '#', the method name, then the
 * comma-joined parameter type names in parentheses. The Method and Class-array overloads both
 * funnel into the List overload.
 */
package com.calvatro.soa.common.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 方法签名工具
 */
public class SoaReflectionUtils {

    public static String buildMethodSignature(Method method) {
        return buildMethodSignature(method.getDeclaringClass(), method.getName(), method.getParameterTypes());
    }

    public static String buildMethodSignature(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
        List<String> parameterTypeNames = new ArrayList<>();
        for (Class<?> parameterType : parameterTypes) {
            // Class.getName gives "int" for a primitive and "[Ljava.lang.String;" for a String
            // array.
            parameterTypeNames.add(parameterType.getName());
        }
        return buildMethodSignature(clazz, methodName, parameterTypeNames);
    }

    /**
     * 类名#方法名(参数类型1,参数类型2), 类为null时只用方法名和参数类型
     */
    public static String buildMethodSignature(Class<?> clazz, String methodName, List<String> parameterTypes) {
        StringBuilder signature = new StringBuilder();
        if (clazz != null) {
            signature.append(clazz.getName()).append("#");
        }
        // With clazz null, a find(String) method gives "find(java.lang.String)"; a method with no
        // parameters gives an empty list, as in "fail()".
        signature.append(methodName).append("(");
        signature.append(StringUtils.convertCollectionToString(parameterTypes, ","));
        return signature.append(")").toString();
    }
}
