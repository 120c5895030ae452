/*
 * Adds request metadata to outgoing responses whose entity is a MetadataWrappedResponse. It does
 * this only for secure requests that carry an authenticated principal. The metadata is built from
 * the injected servlet request and the response context, and is set on the entity before
 * serialization.
 */
package com.melritix.lanet.server.rest;

import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;
import com.melritix.lanet.server.rest.responses.RequestMetadata;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.SecurityContext;

public class MetadataInjectorFilter implements ContainerResponseFilter {

    /**
     * This field is the injected servlet request. The filter method's parameter of the same name
     * shadows it, so the field is reached only through this.request.
     */
    @Context
    private HttpServletRequest request;

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext responseContext) throws IOException {
        Object entity = responseContext.getEntity();

        SecurityContext securityContext = request.getSecurityContext();

        // Insecure or anonymous requests, and entities of any other type, pass through unchanged.
        if ((securityContext != null) && securityContext.isSecure() && (securityContext.getUserPrincipal() != null)) {
            if (entity instanceof MetadataWrappedResponse) {
                MetadataWrappedResponse wrappedResponse = (MetadataWrappedResponse) entity;

                RequestMetadata meta = new RequestMetadata(this.request, responseContext);

                wrappedResponse.setMeta(meta);
            }
        }
    }
}
