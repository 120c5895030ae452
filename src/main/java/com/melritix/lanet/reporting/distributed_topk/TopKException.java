/*
 * Checked exception declared by the top-k node and coordinator methods. Its five constructors pass
 * their arguments straight to the matching Exception constructors, and BasicTopKCoordinator wraps
 * other failures in it.
 */
package com.melritix.lanet.reporting.distributed_topk;

public class TopKException extends Exception {

    public TopKException() {
        super();
    }

    public TopKException(String message) {
        super(message);
    }

    public TopKException(Throwable cause) {
        super(cause);
    }

    public TopKException(String message, Throwable cause) {
        super(message, cause);
    }

    public TopKException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
