package com.melritix.lanet.commons.core.tech.flow.data;

/**
 * Thrown when flow data (a template, a record or a field value) cannot be decoded or encoded
 * because its bytes or lengths are not valid for the format.
 */
public class InvalidDataException extends Exception {
    public InvalidDataException() {
    }

    public InvalidDataException(String message) {
        super(message);
    }

    public InvalidDataException(Throwable cause) {
        super(cause);
    }

    public InvalidDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
