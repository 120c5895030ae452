package com.melritix.lanet.server.rest;

import com.melritix.lanet.commons.core.user.Capability;

import java.io.IOException;

import javax.annotation.Priority;
import javax.annotation.security.DenyAll;
import javax.annotation.security.PermitAll;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.jersey.server.model.AnnotatedMethod;

/**
 * Decides per resource method, at deployment, whether to register a capability filter, and with
 * which capabilities.
 */
public class CapabilitiesAllowedDynamicFeature implements DynamicFeature {
  @Override
  public void configure(ResourceInfo resourceInfo, FeatureContext configuration) {
    AnnotatedMethod am = new AnnotatedMethod(resourceInfo.getResourceMethod());

    // DenyAll on the method takes precedence over everything else.
    // A method-level CapabilitiesAllowed comes next; PermitAll on the method
    // skips the class-level check.
    if (am.isAnnotationPresent(DenyAll.class)) {
      // The no-argument filter rejects every request, whatever the user's capabilities.
      configuration.register(new CapabilitiesAllowedRequestFilter());
    } else {
      CapabilitiesAllowed ca = am.getAnnotation(CapabilitiesAllowed.class);
      if (ca != null) {
        configuration.register(new CapabilitiesAllowedRequestFilter(ca.value()));
      } else if (am.isAnnotationPresent(PermitAll.class)) {
        // No filter is registered, so any caller reaches the method as far as capabilities are
        // concerned.
        return;
      } else {
        // Look for annotations on the class
        ca = resourceInfo.getResourceClass().getAnnotation(CapabilitiesAllowed.class);
        if (ca != null) {
          configuration.register(new CapabilitiesAllowedRequestFilter(ca.value()));
        }
      }
    }
  }

  /**
   * Filter for REST APIs. It is registered for resources using the annotations {@link CapabilitiesAllowed}
   * or {@link javax.annotation.security.DenyAll} to check if a user has sufficient rights
   * to access the REST API.
   * This filter throws an exception if the user associated to the current request has not
   * sufficient rights to access the REST API protected by these annotations.
   * If the user associated to the current request has sufficient rights to access the API decorated
   * with these annotations, then the current request processing is not interrupted.
   *
   * <p>
   * Note: The annotations on the <em>method</em> override the ones on the <em>class</em>, if any.
   *
   */
  @Priority(2000)
  private static class CapabilitiesAllowedRequestFilter implements ContainerRequestFilter {

    private final boolean denyAll;
    private final Capability[] capabilities;

    public CapabilitiesAllowedRequestFilter() {
      this.denyAll = true;
      this.capabilities = null;
    }

    public CapabilitiesAllowedRequestFilter(Capability[] capabilities) {
      this.denyAll = false;
      // Null becomes an empty array so the filter always holds a non-null list.
      this.capabilities = capabilities != null ? capabilities : new Capability[0];
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
      SecurityContext securityContext = requestContext.getSecurityContext();

      // Returns 403 through ForbiddenException. This also covers unauthenticated users, because
      // hasCapabilitiesAllowed is false for a context that is not secure.
      if (denyAll || !ApiUtils.hasCapabilitiesAllowed(securityContext, capabilities)) {
        throw new ForbiddenException(requestContext.getUriInfo().getAbsolutePath().toString());
      }
    }

  }
}
