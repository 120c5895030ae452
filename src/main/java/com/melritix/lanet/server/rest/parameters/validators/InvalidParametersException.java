package com.melritix.lanet.server.rest.parameters.validators;

/**
 * Exception signalling that invalid parameters were provided.
 */
public class InvalidParametersException extends Exception {
    /**
     * This is a checked exception, so callers must declare or handle it.
     */
    public InvalidParametersException(String message) {
        super(message);
    }
}
