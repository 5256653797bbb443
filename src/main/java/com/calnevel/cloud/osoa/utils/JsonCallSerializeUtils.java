/*
 * Converts call arguments to fastjson text and response bytes back to objects, choosing the decode
 * path from the kind of target type given.
 */
package com.calnevel.cloud.osoa.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calvatro.soa.client.business.SoaTypeReference;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * @description: json序列化
 */
public class JsonCallSerializeUtils {

    /**
     * A single argument is encoded by itself, so 5 gives 5. Any other count is encoded as a JSON
     * array, so (5, "x") gives [5,"x"] and no arguments give [].
     */
    public static String encodeParams2String(Object... params) throws Exception {
        if(params.length == 1){
            return encode(params[0]);
        }else {
            return encode(params);
        }
    }

    /**
     * Null bytes give null. A String target returns the bytes as UTF-8 text without JSON parsing,
     * so a plain-text body survives. Class is tested before Type because every Class is also a
     * Type.
     */
    public static Object decodeParams(byte[] bytes,Object typeOrClass) throws Exception {
        if (bytes == null) {
            return null;
        }
        if (typeOrClass instanceof Class) {
            if (typeOrClass == String.class) {
                return new String(bytes, StandardCharsets.UTF_8);
            }
            return decode(bytes, (Class<?>) typeOrClass);
        }else if(typeOrClass instanceof Type){
            return decode(bytes, (Type) typeOrClass);
        }else if (typeOrClass instanceof SoaTypeReference) {
            SoaTypeReference<?> soaTypeReference = (SoaTypeReference<?>) typeOrClass;
            if(soaTypeReference.getOriginalType() == String.class){
                return new String(bytes, StandardCharsets.UTF_8);
            }
            return JsonCallSerializeUtils.decode(new String(bytes, StandardCharsets.UTF_8), soaTypeReference);
        }else {
            throw new IllegalArgumentException(" decodeParams type must be Type or Class "+ typeOrClass);
        }
    }


    //默认的序列化配置  对于 非字符串的key的map ,转成json对象的key。
    public static final SerializerFeature[] SOA_FAST_JSON_DEFAULT_SERIALIZE_FEATURE = {
            SerializerFeature.WriteNonStringKeyAsString,
    };


    /**
     * Map keys that are not strings are written as JSON string keys, so a key 1 becomes "1".
     */
    private static String encode(Object param) {
        return JSON.toJSONString(param, SOA_FAST_JSON_DEFAULT_SERIALIZE_FEATURE);
    }

    public static Object decode(byte[] jsonResult, Type type) {
        return JSON.parseObject(jsonResult, type, new Feature[0]);
    }

    public static Object decode(String jsonResult, SoaTypeReference<?> type) {
        return JSON.parseObject(jsonResult, type, new Feature[0]);
    }

}
