/*
 * Runtime-visible field annotation with one optional column string, which is empty when not given.
 */
package com.jalroria.music.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {

    public String column() default "";
}
