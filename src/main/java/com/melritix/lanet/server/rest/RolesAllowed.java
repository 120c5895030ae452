/*
 * Runtime-retained annotation for a type or method, carrying the array of Role values it allows;
 * the value must be supplied.
 */
package com.melritix.lanet.server.rest;

import com.melritix.lanet.commons.core.user.Role;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RolesAllowed {
    Role[] value();
}
