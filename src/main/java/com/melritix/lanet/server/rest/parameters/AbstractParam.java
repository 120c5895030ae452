package com.melritix.lanet.server.rest.parameters;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Base of the JAX-RS parameter wrappers: parses the raw query value in the constructor, and answers
 * 400 Bad Request with a plain text message when the value cannot be parsed.
 *
 * @param <V> the parsed type
 */
public abstract class AbstractParam<V> {

    private final String originalParam;
    private final V value;

    public AbstractParam(String param) throws WebApplicationException {
        this.originalParam = param;
        try {
            this.value = parse(param);
        } catch (Throwable e) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.TEXT_PLAIN)
                    .entity(String.format("Invalid parameter: %s (%s)", param, e.getMessage()))
                    .build());
        }
    }

    protected abstract V parse(String param) throws Throwable;

    public V getValue() {
        return value;
    }

    public String getOriginalParam() {
        return originalParam;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
