/*
 * Checked exception in which NetworkNode wraps its start, stop and component failures, keeping the
 * original cause when one is given.
 */
package com.melritix.lanet.server.core.node;

/**
 * Exception thrown by {@link NetworkNode} operations.
 */
public class NetworkNodeException extends Exception {

    public NetworkNodeException() {
    }

    public NetworkNodeException(String msg) {
        super(msg);
    }

    public NetworkNodeException(String msg, Throwable t) {
        super(msg, t);
    }

    public NetworkNodeException(Throwable t) {
        super(t);
    }
}
