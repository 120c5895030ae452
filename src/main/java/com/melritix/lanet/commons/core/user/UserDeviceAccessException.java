package com.melritix.lanet.commons.core.user;

/**
 * Thrown to indicate that a device access operation could not proceed as expected.
 */
public class UserDeviceAccessException extends Exception {

    /**
     * Constructs a UserDeviceAccessException.
     */
    public UserDeviceAccessException() {
    }

    /**
     * Constructs a UserDeviceAccessException with the given message.
     *
     * @param msg exception description
     */
    public UserDeviceAccessException(final String msg) {
        // Checked exception extending Exception directly, not UserException, so catch blocks for
        // UserException do not catch it.
        super(msg);
    }

    /**
     * Constructs a UserDeviceAccessException with the specified message and root
     * cause.
     *
     * @param msg exception description
     * @param t the root cause of this exception
     */
    public UserDeviceAccessException(final String msg, final Throwable t) {
        // Keeps the root cause attached so its stack trace stays visible when this is rethrown.
        super(msg, t);
    }

    /**
     * Constructs a UserDeviceAccessException with the specified root cause.
     *
     * @param t the root cause of this exception
     */
    public UserDeviceAccessException(final Throwable t) {
        super(t);
    }
}
