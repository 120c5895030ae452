/*
 * Declares the user-role capabilities a method call needs; RequiresCapabilitiesAnnotationHandler
 * checks them against the caller's role.
 */
package com.melritix.lanet.server.core.security.authz.annotation;

import com.melritix.lanet.commons.core.user.Capability;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.shiro.authz.annotation.Logical;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresCapabilities {

    Capability[] value();

    /**
     * AND demands every listed capability; otherwise one suffices.
     */
    Logical logical() default Logical.AND;

}
