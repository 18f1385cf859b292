/*
 * Parameter marker naming a request header, visible at runtime through reflection, with required
 * defaulting to true.
 */
package com.talrotro.agent.datastore.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestHeader {
    String name();

    boolean required() default true;
}
