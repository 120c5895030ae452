/*
 * Checked exception type with no state of its own. Every constructor passes its arguments straight
 * to the matching Exception constructor, so message, cause, suppression and writable-stack-trace
 * handling all follow the standard Exception rules.
 */
package com.melritix.lanet.commons.core.ex;

public class LicenseConstraintException extends Exception {

    public LicenseConstraintException() {
        super();
    }

    public LicenseConstraintException(String message) {
        super(message);
    }

    public LicenseConstraintException(Throwable cause) {
        super(cause);
    }

    public LicenseConstraintException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseConstraintException(String message, Throwable cause, boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
