package com.melritix.lanet.server.akka.util.bridge;

/**
 * Thrown when an actor answers a bridge request with a message other than the one expected, such
 * as a response of the wrong type or an ack for another request.
 */
public class UnexpectedResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnexpectedResponseException(String message) {
        super(message);
    }
}
