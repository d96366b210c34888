/*
 * Runtime-visible field annotation with optional column-name and default-value strings, both empty
 * when not given.
 */
package com.jalroria.music.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    public String column() default "";

    public String defaultValue() default "";
}
