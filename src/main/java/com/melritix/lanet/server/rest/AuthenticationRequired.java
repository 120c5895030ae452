/*
 * Marks resource methods or classes whose requests are rejected unless the security context is
 * secure.
 */
package com.melritix.lanet.server.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the dynamic feature find it by reflection on methods and superclasses.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthenticationRequired {
  
}
