package com.melritix.lanet.commons.core.user;

/**
 * Thrown to indicate that an operation could not proceed because a user already exists.
 */
public class UserExistsException extends UserException {

    /**
     * Constructs a UserExistsException.
     */
    public UserExistsException() {
        // Extends UserException, so handlers catching UserException also receive this.
        super();
    }

    /**
     * Constructs a UserExistsException with the given message.
     *
     * @param msg exception description
     */
    public UserExistsException(final String msg) {
        super(msg);
    }

    /**
     * Constructs a UserExistsException with the specified message and root cause.
     *
     * @param msg exception description
     * @param t the root cause of this exception
     */
    public UserExistsException(final String msg, final Throwable t) {
        // Keeps the root cause attached so the underlying failure stays visible when this is
        // rethrown.
        super(msg, t);
    }

    /**
     * Constructs a UserExistsException with the specified root cause.
     *
     * @param t the root cause of this exception
     */
    public UserExistsException(final Throwable t) {
        super(t);
    }
}
