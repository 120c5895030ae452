/*
 * Restricts REST resource methods to a valid license. A request filter is registered for a method
 * if that method, its resource class or any superclass carries @RequiresValidLicense, and at
 * request time the filter rejects calls when the license service reports the license invalid.
 */
package com.melritix.lanet.server.rest;

import com.melritix.lanet.server.core.license.ServerLicensePropertiesService;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.FeatureContext;

import org.glassfish.jersey.server.model.AnnotatedMethod;

public class ValidLicenseRequiredDynamicFeature implements DynamicFeature {

    @Override
    public void configure(final ResourceInfo resourceInfo, final FeatureContext configuration) {
        final AnnotatedMethod annotatedMethod = new AnnotatedMethod(resourceInfo.getResourceMethod());

        if (annotatedMethod.isAnnotationPresent(RequiresValidLicense.class)) {
            configuration.register(ValidLicenseRequiredFilter.class);
        } else {
            //  Look for the annotation on the resource class and its superclasses.
            Class<?> currentClass = resourceInfo.getResourceClass();
            while (currentClass != null) {
                if (currentClass.isAnnotationPresent(RequiresValidLicense.class)) {
                    configuration.register(ValidLicenseRequiredFilter.class);
                    // Stopping at the first annotated class registers the filter only once for the
                    // method.
                    break;
                }

                currentClass = currentClass.getSuperclass();
            }
        }
    }

    /**
     * JAX-RS runs request filters in ascending priority, so 2001 places this check just after
     * filters at the standard authorization priority of 2000.
     */
    @Priority(2001)
    private static class ValidLicenseRequiredFilter implements ContainerRequestFilter {

        @Context
        ServerLicensePropertiesService serverLicensePropertiesService;

        @Override
        public void filter(final ContainerRequestContext requestContext) throws IOException {
            if (!serverLicensePropertiesService.getMiscProperties().isLicenseValid()) {
                // ForbiddenException becomes a 403 response naming the requested absolute path.
                throw new ForbiddenException("Invalid license: " + requestContext.getUriInfo().getAbsolutePath().toString());
            }
        }
    }

}
