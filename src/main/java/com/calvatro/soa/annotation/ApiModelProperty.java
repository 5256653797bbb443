/*
 * Field annotation kept at run time that carries an optional description and three flags,
 * required, ignoreDoc and deprecated, each false unless set.
 */
package com.calvatro.soa.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ApiModelProperty {

    // An unset description reads as the empty string, the same as one set to empty.
    String desc() default "";

    boolean required() default false;

    boolean ignoreDoc() default false;

    boolean deprecated() default false;
}
