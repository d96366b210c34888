/*
 * Field marker annotation with no members; runtime retention lets reflection detect that it is
 * present.
 */
package com.jalroria.music.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NoAutoIncrement {

}
