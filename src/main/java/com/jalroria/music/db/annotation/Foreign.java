/*
 * Runtime-visible field annotation with a required foreign string and an optional column string,
 * empty by default.
 */
package com.jalroria.music.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Foreign {

    String column() default "";

    String foreign();
}
