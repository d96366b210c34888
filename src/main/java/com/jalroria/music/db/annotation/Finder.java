/*
 * Runtime-visible field annotation naming a value column and a target column; both must be given.
 */
package com.jalroria.music.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Finder {

    String valueColumn();

    String targetColumn();

}
