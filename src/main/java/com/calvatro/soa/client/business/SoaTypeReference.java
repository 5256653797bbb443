/*
 * Captures a generic type through a fastjson TypeReference subclass. When the captured type is the
 * raw OutputDTO class, it swaps in OutputDTO<Object> by writing the superclass's private "type"
 * field through reflection. The constructor records the captured type before any swap, so
 * getOriginalType, getWrapType and getType together show whether and how the type was replaced.
 * The field handle is looked up once in a static block that runs after OUTPUT_DTO_OBJECT is built.
 * That constant captures a parameterized type, so it never needs the handle.
 */
package com.calvatro.soa.client.business;

import com.alibaba.fastjson.TypeReference;
import com.calvatro.soa.OutputDTO;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoaTypeReference<T> extends TypeReference<T> {

    private static final Logger logger = LoggerFactory.getLogger(SoaTypeReference.class);

    public static final SoaTypeReference<OutputDTO<Object>> OUTPUT_DTO_OBJECT = new SoaTypeReference<OutputDTO<Object>>() {
    };
    private static Field typeField;

    static {
        try {
            typeField = TypeReference.class.getDeclaredField("type");
            typeField.setAccessible(true);
        } catch (Exception e) {
            logger.error("SoaTypeReference get type filed error", e);
        }
    }

    private final Type originalType;
    private final Type wrapType;

    protected SoaTypeReference() {
        this.originalType = super.type;
        if (needWrapOriginalType()) {
            logger.error("type reference should not be new SoaTypeReference<OutputDTO>(){...}, please use new SoaTypeReference<OutputDTO<Object>>(){...}");
            // Reads the actual type argument of OUTPUT_DTO_OBJECT's anonymous superclass, which is
            // the parameterized OutputDTO<Object>.
            this.wrapType = ((ParameterizedType) OUTPUT_DTO_OBJECT.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            setSuperType(this.wrapType);
        } else {
            this.wrapType = null;
        }
    }

    private boolean needWrapOriginalType() {
        return super.type instanceof Class && super.type == OutputDTO.class;
    }

    public boolean hasWrapOriginalType() {
        // Compares references, so it is true only after setSuperType has actually replaced the
        // field. If the static lookup failed, the field keeps its raw type and this stays false
        // even though wrapType is set.
        return this.originalType != this.type;
    }

    public void setSuperType(Type wrapType) {
        try {
            if (typeField != null) {
                typeField.set(this, wrapType);
            }
        } catch (Exception e) {
            logger.error("SoaTypeReference setSuperType error", e);
        }
    }

    @Override
    public Type getType() {
        return type;
    }

    public Type getOriginalType() {
        return originalType;
    }

    public Type getWrapType() {
        return wrapType;
    }

    @Override
    public String toString() {
        return "SoaTypeReference{originalType=" +
                originalType +
                ", wrapType=" +
                wrapType +
                ", type=" +
                type +
                "} ";
    }
}
