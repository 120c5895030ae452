package com.melritix.lanet.commons.core.security.authz;

/**
 * Thrown when the current user lacks the capabilities an operation requires. It is unchecked, so
 * implementations may add it to interface methods that do not declare it.
 */
public class AuthorizationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthorizationException() {
        super();
    }

    public AuthorizationException(final String msg) {
        super(msg);
    }

    public AuthorizationException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public AuthorizationException(final Throwable t) {
        super(t);
    }
}
