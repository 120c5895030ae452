package com.melritix.lanet.server.core.user.annotation;

import com.melritix.lanet.commons.core.user.Capability;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.shiro.authz.annotation.Logical;

/**
 * Kept at runtime so it can be read reflectively, and only on methods. By default the listed
 * capabilities are combined with AND.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CapabilityAccess {
    /**
     * Returns the capabilities necessary to execute the annotated method.
     *
     * @return the capabilities necessary to execute the annotated method.
     */
    Capability[] value();

    /**
     * Returns the logical operation to apply on capabilities value.
     *
     * @return the logical operation to apply on capabilities value.
     */
    Logical logical() default Logical.AND;
}
