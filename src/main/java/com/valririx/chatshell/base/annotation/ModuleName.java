/*
 * Marks a type with a name string; runtime retention keeps it readable by reflection, and
 * ChatkitCoreBase carries it.
 */
package com.valririx.chatshell.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * Annotation for ChatKit.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleName {
    String name();
}
