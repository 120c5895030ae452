package com.melritix.lanet.commons.core.user;

/**
 * Base of the checked exceptions raised by user account operations.
 */
public class UserException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserException() {
        super();
    }

    public UserException(final String msg) {
        super(msg);
    }

    public UserException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public UserException(final Throwable t) {
        super(t);
    }
}
