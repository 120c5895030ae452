package com.melritix.lanet.commons.core.session;

/**
 * Thrown when a session id names no current session, e.g. a message for a client that has logged
 * out.
 */
public class NoSuchSessionException extends RuntimeException {

    public NoSuchSessionException(String message) {
        super(message);
    }
}
