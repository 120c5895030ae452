/*
 * Base for Camel route builders that adds a predicate matching exchanges whose body is an
 * invocation of a method declared by a given class.
 */
package com.melritix.lanet.commons.core.camel;

import org.apache.camel.Predicate;
import org.apache.camel.builder.RouteBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class EnhancedRouteBuilder extends RouteBuilder {
  private static final Logger LOGGER = LogManager.getLogger();

  //--------------------------------------------------------------------------

  public Predicate beanInvocationOnClass(final Class<?> clazz) {
    // The comparison uses the fully qualified class name.
    final String expression = String.format("${in.body.method.declaringClass.name} == '%s'", clazz.getName());
    return simple(expression);
  }

}
