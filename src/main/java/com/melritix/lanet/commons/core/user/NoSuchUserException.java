package com.melritix.lanet.commons.core.user;

/**
 * Thrown when an operation names a user account that does not exist.
 */
public class NoSuchUserException extends UserException {

    private static final long serialVersionUID = 1L;

    public NoSuchUserException() {
        super();
    }

    public NoSuchUserException(final String msg) {
        super(msg);
    }

    public NoSuchUserException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public NoSuchUserException(final Throwable t) {
        super(t);
    }
}
