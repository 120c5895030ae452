/*
 * Checked exception that carries a message and a session id; no message is passed to super, so
 * getMessage returns the stored field instead.
 */
package com.melritix.lanet.server.core.session;

public class InvalidSessionIdException extends Exception {

    private final String message;
    private final String sessionId;

    public InvalidSessionIdException(String message, String sessionId) {
        this.message = message;
        this.sessionId = sessionId;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getSessionId() {
        return sessionId;
    }
}
