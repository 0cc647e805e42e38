/*
 * Marks methods such as ChatkitCoreBase.handleResponse; class-file retention means it is not
 * visible to reflection at runtime.
 */
package com.valririx.chatshell.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ResponseHandler {
    String tag() default "";
}
