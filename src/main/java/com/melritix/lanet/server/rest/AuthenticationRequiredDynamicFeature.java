package com.melritix.lanet.server.rest;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;

import org.apache.shiro.authz.UnauthorizedException;
import org.glassfish.jersey.server.model.AnnotatedMethod;

/**
 * Runs once per resource method at deployment. The filter is registered only where the annotation
 * is found.
 */
public class AuthenticationRequiredDynamicFeature implements DynamicFeature {
  @Override
  public void configure(ResourceInfo resourceInfo, FeatureContext configuration) {
    AnnotatedMethod am = new AnnotatedMethod(resourceInfo.getResourceMethod());
    // A method-level annotation is checked first. Otherwise the resource class and all its
    // superclasses are searched.
    if (am.isAnnotationPresent(AuthenticationRequired.class)) {
      configuration.register(AuthenticationRequiredFilter.class);
    } else {
      // This annotation is not inherited, so walk up the class hierarchy ourselves.
      for (Class<?> currentClass=resourceInfo.getResourceClass(); currentClass != null; currentClass=currentClass.getSuperclass()) {
        if (currentClass.isAnnotationPresent(AuthenticationRequired.class)) {
          configuration.register(AuthenticationRequiredFilter.class);
          break;
        }
      }
    }
  }

  /**
   * Filter for REST APIs with the {@link AuthenticationRequired} annotation.
   * If the user associated to the security context of the current session is authenticated
   * then no error is thrown, otherwise an exception is thrown.
   *
   * Note: The filter will also process the annotations placed on the REST API parent class.
   *
   */
  @Priority(1001)
  private static class AuthenticationRequiredFilter implements ContainerRequestFilter {

    /**
     * Priority 1001 runs this before the capability filter at 2000, so unauthenticated requests
     * fail with this exception rather than a 403.
     */
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
      if (!requestContext.getSecurityContext().isSecure()) {
        throw new UnauthorizedException(requestContext.getUriInfo().getAbsolutePath().toString());
      }
    }

  }
}
