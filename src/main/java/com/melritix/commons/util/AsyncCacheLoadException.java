/*
 * Checked exception for a failed asynchronous cache load; its constructors pass message and cause
 * straight to Exception.
 */
package com.melritix.commons.util;

public class AsyncCacheLoadException extends Exception {
    public AsyncCacheLoadException() {
        super();
    }

    public AsyncCacheLoadException(String msg) {
        super(msg);
    }

    public AsyncCacheLoadException(String msg, Throwable t) {
        super(msg, t);
    }

    public AsyncCacheLoadException(Throwable t) {
        super(t);
    }
}
