package com.melritix.lanet.server.rest;

import com.melritix.lanet.commons.core.user.Role;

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

import org.glassfish.jersey.server.model.AnnotatedMethod;

/**
 * Registers a role filter for each resource method protected by {@link RolesAllowed} (on the
 * method, else on its class) or by DenyAll. A method-level PermitAll skips the class-level roles.
 */
public class RolesAllowedDynamicFeature implements DynamicFeature {
  @Override
  public void configure(ResourceInfo resourceInfo, FeatureContext configuration) {
    AnnotatedMethod am = new AnnotatedMethod(resourceInfo.getResourceMethod());

    if (am.isAnnotationPresent(DenyAll.class)) {
      configuration.register(new RolesAllowedRequestFilter());
    } else {
      RolesAllowed ra = am.getAnnotation(RolesAllowed.class);
      if (ra != null) {
        configuration.register(new RolesAllowedRequestFilter(ra.value()));
      } else if (am.isAnnotationPresent(PermitAll.class)) {
        return;
      } else {
        ra = resourceInfo.getResourceClass().getAnnotation(RolesAllowed.class);
        if (ra != null) {
          configuration.register(new RolesAllowedRequestFilter(ra.value()));
        }
      }
    }
  }

  /**
   * Answers 403 unless the user of the request holds one of the allowed roles; the no-argument
   * form rejects every request.
   */
  @Priority(2000)
  private static class RolesAllowedRequestFilter implements ContainerRequestFilter {

    private final boolean denyAll;
    private final Role[] roles;

    public RolesAllowedRequestFilter() {
      this.denyAll = true;
      this.roles = null;
    }

    public RolesAllowedRequestFilter(Role[] roles) {
      this.denyAll = false;
      this.roles = roles != null ? roles : new Role[0];
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
      if (denyAll || !ApiUtils.hasRolesAllowed(requestContext.getSecurityContext(), roles)) {
        throw new ForbiddenException(requestContext.getUriInfo().getAbsolutePath().toString());
      }
    }
  }
}
