package com.melritix.lanet.commons.core.user.ex;

/**
 * Thrown when an operation needs a logged in user session and the user has none.
 */
public class NotLoggedInException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotLoggedInException() {
        super();
    }

    public NotLoggedInException(final String msg) {
        super(msg);
    }

    public NotLoggedInException(final String msg, final Throwable t) {
        super(msg, t);
    }

    public NotLoggedInException(final Throwable t) {
        super(t);
    }
}
