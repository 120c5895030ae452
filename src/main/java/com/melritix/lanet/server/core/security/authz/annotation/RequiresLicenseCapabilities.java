/*
 * Declares the license capabilities a method call needs;
 * RequiresLicenseCapabilitiesAnnotationHandler checks them against the configured license
 * features.
 */
package com.melritix.lanet.server.core.security.authz.annotation;

import com.melritix.lanet.commons.core.license.LicenseCapability;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.shiro.authz.annotation.Logical;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresLicenseCapabilities {

    LicenseCapability[] value();

    /**
     * AND demands every listed capability; otherwise any one suffices.
     */
    Logical logical() default Logical.AND;

}
