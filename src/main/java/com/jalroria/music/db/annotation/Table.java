package com.jalroria.music.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Placed on the class, not a field, and kept at runtime for reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * table name
     */
    public String name() default "";

    /**
     * sql statement to exec after the table is created
     */
    public String execAfterTableCreated() default "";
}
