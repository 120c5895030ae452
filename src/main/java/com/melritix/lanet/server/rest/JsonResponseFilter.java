package com.melritix.lanet.server.rest;

import com.melritix.lanet.server.core.service.activator.HttpRestApiBundleActivator;
import com.melritix.lanet.server.rest.responses.ApiErrorResponse;
import com.melritix.lanet.server.rest.responses.RequestMetadata;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Every response leaves as JSON of the form {meta, content}, whatever the resource produced.
 */
public class JsonResponseFilter implements ContainerResponseFilter {

    @Context
    private HttpServletRequest request;

    @Override
    public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext) throws IOException {

        final MediaType mediaType = responseContext.getMediaType();


        // Only type and subtype are compared, so "application/json;charset=UTF-8" is also treated
        // as JSON and its entity is kept as is.
        if (mediaType != null && MediaType.APPLICATION_JSON_TYPE.equals(new MediaType(mediaType.getType(), mediaType.getSubtype()))) {
            final Object jsonEntity = responseContext.getEntity();
            wrapBodyWithMetadata(jsonEntity, responseContext);

        } else { // Reformat as JSON, the most common reason is a MediaType of text/plain.

            final Object nonJsonEntity = responseContext.getEntity();
            final int statusCode = responseContext.getStatus();

            // Try to get the status from the status code
            Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
            // 500 is kept if the lookup throws or finds no matching status.
            try {
                final Response.Status found = Response.Status.fromStatusCode(statusCode);
                if (found != null) {
                    status = found;
                }
            } catch (final Exception ex) {
            }

            // A null entity is replaced by the reason phrase, so an empty 404 becomes "Not Found".
            final String stringEntity = nonJsonEntity != null ? nonJsonEntity.toString() : status.getReasonPhrase();

            // Every status outside the 2xx success family is wrapped as an ApiErrorResponse.
            if (Response.Status.Family.familyOf(statusCode) != Response.Status.Family.SUCCESSFUL) {
                final ApiErrorResponse errorMessage = new ApiErrorResponse(status, stringEntity, HttpRestApiBundleActivator.getSwaggerPath());
                wrapBodyWithMetadata(errorMessage, responseContext);
            } else {
                wrapBodyWithMetadata(stringEntity, responseContext);
            }
        }
    }

    private void wrapBodyWithMetadata(final Object responseBody, final ContainerResponseContext responseContext) {
        // Metadata comes from the servlet request injected for the current call.
        final RequestMetadata meta = new RequestMetadata(request);
        final WrappedResponse newResponseBody = new WrappedResponse(meta, responseBody);
        // The media type is forced to JSON so that a JSON writer serializes the wrapper.
        responseContext.setEntity(newResponseBody, null, MediaType.APPLICATION_JSON_TYPE);
    }

    public class WrappedResponse {
        private final RequestMetadata meta;
        private final Object content;

        public WrappedResponse(RequestMetadata meta, Object content) {
            this.meta = meta;
            this.content = content;
        }

        public RequestMetadata getMeta() {
            return meta;
        }

        public Object getContent() {
            return content;
        }
    }

}
