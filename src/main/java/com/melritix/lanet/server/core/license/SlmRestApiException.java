package com.melritix.lanet.server.core.license;

import javax.ws.rs.core.Response;

/**
 * Thrown when a call to the software licence manager (SLM) fails; carries the HTTP status the REST
 * API answers with.
 */
public class SlmRestApiException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Response.Status status;

    public SlmRestApiException(String message, Response.Status status) {
        super(message);
        this.status = status;
    }

    public Response.Status getStatus() {
        return status;
    }
}
