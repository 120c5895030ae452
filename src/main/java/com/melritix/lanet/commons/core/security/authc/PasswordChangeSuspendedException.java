/*
 * Checked exception with the four usual Exception constructors. Each one passes its message and
 * cause straight to the superclass and checks nothing itself.
 */
package com.melritix.lanet.commons.core.security.authc;

public class PasswordChangeSuspendedException extends Exception {
    public PasswordChangeSuspendedException() {
    }

    public PasswordChangeSuspendedException(String message) {
        super(message);
    }

    public PasswordChangeSuspendedException(Throwable cause) {
        super(cause);
    }

    public PasswordChangeSuspendedException(String message, Throwable cause) {
        super(message, cause);
    }
}
