/*
 * Checked exception with no fields of its own; each constructor passes its message, cause and
 * suppression and stack-trace flags straight to the matching Exception constructor.
 */
package com.melritix.lanet.commons.node;

public class NodeUnavailableException extends Exception {

    public NodeUnavailableException() {
    }

    public NodeUnavailableException(String message) {
        super(message);
    }

    public NodeUnavailableException(Throwable cause) {
        super(cause);
    }

    public NodeUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }

    public NodeUnavailableException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

}
