package com.melritix.lanet.commons.core.security.authc;

/**
 * Thrown when a login is refused until the user changes the password, e.g. one set by an
 * administrator or one that has expired.
 */
public class PasswordChangeRequiredException extends Exception {

    public PasswordChangeRequiredException(String message) {
        super(message);
    }
}
