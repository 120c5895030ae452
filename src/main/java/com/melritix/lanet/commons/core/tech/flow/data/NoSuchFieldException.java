package com.melritix.lanet.commons.core.tech.flow.data;

/**
 * Thrown when a record or template does not hold the requested field (info element or field
 * index).
 */
public class NoSuchFieldException extends Exception {
    public NoSuchFieldException() {
    }

    public NoSuchFieldException(String message) {
        super(message);
    }

    public NoSuchFieldException(Throwable cause) {
        super(cause);
    }

    public NoSuchFieldException(String message, Throwable cause) {
        super(message, cause);
    }
}
