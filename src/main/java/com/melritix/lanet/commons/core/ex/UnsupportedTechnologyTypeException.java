/*
 * Checked exception with no added fields or behavior. Its five constructors mirror Exception's and
 * forward the message, the cause and the suppression and writable-stack-trace flags unchanged, so
 * callers choose how much context to attach.
 */
package com.melritix.lanet.commons.core.ex;

public class UnsupportedTechnologyTypeException extends Exception {

    public UnsupportedTechnologyTypeException() {
        super();
    }

    public UnsupportedTechnologyTypeException(String message) {
        super(message);
    }

    public UnsupportedTechnologyTypeException(Throwable cause) {
        super(cause);
    }

    public UnsupportedTechnologyTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnsupportedTechnologyTypeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
