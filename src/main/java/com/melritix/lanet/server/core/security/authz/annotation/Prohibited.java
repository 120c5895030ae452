/*
 * Marks a method whose every call is denied: ProhibitedAnnotationHandler throws
 * AuthorizationException whenever it resolves this annotation.
 */
package com.melritix.lanet.server.core.security.authz.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Prohibited {

}
