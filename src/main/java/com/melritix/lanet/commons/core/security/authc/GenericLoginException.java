/*
 * Checked exception that refuses a null message and throws IllegalArgumentException instead of
 * being built with one.
 */
package com.melritix.lanet.commons.core.security.authc;

public class GenericLoginException extends Exception {

    public GenericLoginException(String message) {
        // Java requires super to run first, so the null check can only come after it.
        super(message);
        if (message == null) {
            throw new IllegalArgumentException("message is null");
        }
    }

    public GenericLoginException(String message, Throwable cause) {
        super(message, cause);
        if (message == null) {
            throw new IllegalArgumentException("message is null");
        }
    }

}
