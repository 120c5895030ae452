/*
 * Checked exception for an unavailable connection, offering the four standard Exception
 * constructors for message and cause.
 */
package com.melritix.lanet.commons.core.comm;

public class ConnectionUnavailableException extends Exception {

    public ConnectionUnavailableException() {
        super();
    }

    public ConnectionUnavailableException(String msg) {
        super(msg);
    }

    public ConnectionUnavailableException(String msg, Throwable t) {
        super(msg, t);
    }

    public ConnectionUnavailableException(Throwable t) {
        super(t);
    }

}
