/*
 * Joins a collection's elements with a separator, using each element's string form.
 */
package com.calvatro.soa.common.util;

import java.util.Collection;

public class StringUtils {

    /**
     * 用分隔符把集合元素拼成字符串
     */
    public static String convertCollectionToString(Collection<?> collection, String separator) {
        StringBuilder sb = new StringBuilder();
        if (collection == null) {
            return sb.toString();
        }
        for (Object element : collection) {
            // A separator is added before an element only once the text is non-empty. So [a, b]
            // with "," gives "a,b", and a null or empty collection gives "".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(element);
        }
        return sb.toString();
    }
}
