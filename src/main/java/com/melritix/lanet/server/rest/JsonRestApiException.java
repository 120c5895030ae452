/*
 * Defines a JAX-RS exception that carries an HTTP status and error details, and renders them as a
 * JSON ApiErrorResponse when the framework asks for its response. The three shorter constructors
 * pass null for the arguments they lack and delegate to the six-argument one, which copies any
 * nested exceptions into a list it owns. getApiErrorResponse builds the response tree by recursing
 * through the nested exceptions. getResponse and getUserMessage each rebuild that tree on every
 * call instead of caching it.
 */
package com.melritix.lanet.server.rest;

import com.melritix.lanet.server.rest.responses.ApiErrorResponse;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class JsonRestApiException extends WebApplicationException {

    private final Response.Status status;
    private final String errorDescription;
    private final String userMessage;
    private final List<JsonRestApiException> nestedExceptions;
    private final String referenceHref;
    private final String stackTrace;

    public JsonRestApiException(final Response.Status status, final String errorDescription, final String referenceHref) {
        this(status, errorDescription, null, null, referenceHref, null);
    }

    public JsonRestApiException(final Response.Status status, final String errorDescription, final String userMessage, final String referenceHref) {
        this(status, errorDescription, userMessage, null, referenceHref, null);
    }

    public JsonRestApiException(
            final Response.Status status,
            final String errorDescription,
            final String userMessage,
            final List<JsonRestApiException> nestedExceptions,
            final String referenceHref
    ) {
        this(status, errorDescription, userMessage, nestedExceptions, referenceHref, null);
    }

    public JsonRestApiException(
            final Response.Status status,
            final String errorDescription,
            final String userMessage,
            final List<JsonRestApiException> nestedExceptions,
            final String referenceHref,
            final String stackTrace
    ) {
        super(status);
        this.status = status;
        this.errorDescription = errorDescription;
        this.userMessage = userMessage;
        this.referenceHref = referenceHref;
        this.stackTrace = stackTrace;
        // The list is always created, so nestedExceptions is never null. A null argument leaves it
        // empty, and because the caller's list is copied, later changes to that list do not reach
        // this exception.
        this.nestedExceptions = new ArrayList<JsonRestApiException>();
        if (nestedExceptions != null) {
            this.nestedExceptions.addAll(nestedExceptions);
        }
    }

    @Override
    public Response getResponse() {
        ApiErrorResponse errorMessage = getApiErrorResponse();

        return Response
                .status(status)
                .type(MediaType.APPLICATION_JSON)
                .entity(errorMessage)
                .build();
    }

    public String getUserMessage() {
        ApiErrorResponse apiErrorResponse = getApiErrorResponse();
        String userMessage = apiErrorResponse.getUserMessage();
        // Prefers the user-facing message and falls back to the response's internal message only
        // when no user message was given.
        if (userMessage != null) {
            return userMessage;
        } else {
            return apiErrorResponse.getMessage();
        }
    }

    public ApiErrorResponse getApiErrorResponse() {
        List<ApiErrorResponse> nestedResponses = new ArrayList();
        if (!nestedExceptions.isEmpty()) {
            for (JsonRestApiException jsonRestApiException : this.nestedExceptions) {
                // Each nested exception contributes its own subtree, so the resulting tree is as
                // deep as the nesting.
                nestedResponses.add(jsonRestApiException.getApiErrorResponse());
            }
        }
        ApiErrorResponse response = new ApiErrorResponse(status, this.errorDescription, userMessage, nestedResponses, referenceHref, stackTrace);

        return response;
    }
}
