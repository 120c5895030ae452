package com.melritix.lanet.server.rest;

import com.melritix.lanet.commons.core.user.Capability;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read at deployment by CapabilitiesAllowedDynamicFeature. A method-level annotation replaces a
 * class-level one; the two lists are never merged.
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface CapabilitiesAllowed {
  /**
   * Users having one of the {@link Capability} in the list have access to the
   * REST API. Note if the list is empty then no user will have access to the
   * REST API.
   *
   * @return the list of {@link Capability} allowed
   */
  Capability[] value();
}
