/*
 * Turns a class name into its last dot-separated segment with the first letter lowercased, so
 * "com.x.FooBar" becomes "fooBar" and "Foo" becomes "foo".
 */
package com.calvatro.soa.client.util;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: TypeUtils 类型转换工具
 **/
public final class TypeUtils {
    /**
     * 返回没有包名的类名（驼峰），如果className不以/开头将className首字母变成小写作为返回值返回
     */
    public static String simpleType(String className) {
        // Null or empty names give "" rather than null.
        if (StringUtils.isEmpty(className)) {
            return "";
        }
        if (className.contains(".")) {
            int index = className.lastIndexOf(".");
            String type = className.substring(index + 1);
            return toLowerCaseFirst(type);
        } else {
            return toLowerCaseFirst(className);
        }

    }

    /**
     * 如果type不以/开头，将type首字母小写作为结果返回
     */
    private static String toLowerCaseFirst(final String type) {
        // A name ending in "." yields an empty segment, which comes back unchanged. Names starting
        // with "/" are returned as given, so "/Foo" stays "/Foo".
        if (StringUtils.isEmpty(type) || type.startsWith("/")) {
            return type;
        } else {
            char[] chars = type.toCharArray();
            if (Character.isLowerCase(chars[0])) {
                // Returns the same string instance when no change is needed.
                return type;
            }
            chars[0] = Character.toLowerCase(chars[0]);
            return String.valueOf(chars);
        }

    }

}
