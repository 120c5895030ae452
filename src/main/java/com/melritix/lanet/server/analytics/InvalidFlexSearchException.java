/*
 * Checked exception that only wraps another throwable as its cause.
 */
package com.melritix.lanet.server.analytics;

public class InvalidFlexSearchException extends Exception {
    public InvalidFlexSearchException(Throwable cause) {
        super(cause);
    }
}
