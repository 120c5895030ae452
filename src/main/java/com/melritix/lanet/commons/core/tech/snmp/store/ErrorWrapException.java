/*
 * Checked exception whose constructors each forward unchanged to the matching Exception
 * constructor, so message, cause, suppression and stack-trace behaviour are those of Exception.
 */
package com.melritix.lanet.commons.core.tech.snmp.store;

public class ErrorWrapException extends Exception {
    public ErrorWrapException() {
    }

    public ErrorWrapException(String message) {
        super(message);
    }

    public ErrorWrapException(Throwable cause) {
        super(cause);
    }

    public ErrorWrapException(String message, Throwable cause) {
        super(message, cause);
    }

    public ErrorWrapException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
