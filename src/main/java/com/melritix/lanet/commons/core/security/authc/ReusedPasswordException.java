/*
 * Checked exception with the four usual Exception constructors. Each one passes its arguments
 * unchanged to the superclass and adds nothing else.
 */
package com.melritix.lanet.commons.core.security.authc;

public class ReusedPasswordException extends Exception {
    public ReusedPasswordException() {
    }

    public ReusedPasswordException(String message) {
        super(message);
    }

    public ReusedPasswordException(Throwable cause) {
        super(cause);
    }

    public ReusedPasswordException(String message, Throwable cause) {
        super(message, cause);
    }
}
