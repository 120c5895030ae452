/*
 * Unchecked exception whose four constructors only pass an optional message and cause to
 * RuntimeException, so callers need no throws clause.
 */
package com.melritix.lanet.commons.core.deviceconfig.model;

public class IllegalModelException extends RuntimeException {
    public IllegalModelException() {
    }

    public IllegalModelException(String msg) {
        super(msg);
    }

    public IllegalModelException(String msg, Throwable t) {
        super(msg, t);
    }

    public IllegalModelException(Throwable t) {
        super(t);
    }
}
