/*
 * Checked exception for a connection that has not been configured, with the four standard message
 * and cause constructors.
 */
package com.melritix.lanet.commons.core.comm;

public class ConnectionUnconfiguredException extends Exception {

    public ConnectionUnconfiguredException() {
    }

    public ConnectionUnconfiguredException(String message) {
        super(message);
    }

    public ConnectionUnconfiguredException(Throwable cause) {
        super(cause);
    }

    public ConnectionUnconfiguredException(String message, Throwable cause) {
        super(message, cause);
    }
}
