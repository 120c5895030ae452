/*
 * Checked exception with the four usual Exception constructors. Each one hands its arguments
 * straight to the superclass and checks nothing itself.
 */
package com.melritix.lanet.commons.core.security.authc;

public class PasswordConstraintsException extends Exception {
    public PasswordConstraintsException() {
    }

    public PasswordConstraintsException(String message) {
        super(message);
    }

    public PasswordConstraintsException(Throwable cause) {
        super(cause);
    }

    public PasswordConstraintsException(String message, Throwable cause) {
        super(message, cause);
    }
}
