package com.melritix.lanet.commons.cli.ex;

/**
 * Thrown when logging in to a device fails: a wrong or missing username, password or enable password.
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException() {
        super();
    }

    public AuthenticationException(final String msg) {
        super(msg);
    }

    public AuthenticationException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public AuthenticationException(final Throwable t) {
        super(t);
    }
}
