package com.melritix.lanet.commons.core.alerts.alert;

/**
 * A runtime exception to be thrown by any parts of the alert platform
 * when errors occur in the creation of an alert.
 */
public class InvalidAlertException extends RuntimeException {
    /**
     * Unchecked, so alert-creation code can throw it without declaring it. The message and cause
     * are optional.
     */
    public InvalidAlertException() {
    }

    public InvalidAlertException(String msg) {
        super(msg);
    }

    public InvalidAlertException(String msg, Throwable t) {
        super(msg, t);
    }

    public InvalidAlertException(Throwable t) {
        super(t);
    }
}
