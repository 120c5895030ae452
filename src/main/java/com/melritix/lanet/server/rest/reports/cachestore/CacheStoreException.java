/*
 * Checked exception for cache-store failures, offering the four standard Exception constructors
 * for message, cause, both or neither.
 */
package com.melritix.lanet.server.rest.reports.cachestore;

public class CacheStoreException extends Exception {

    public CacheStoreException() {
        super();
    }

    public CacheStoreException(String message) {
        super(message);
    }

    public CacheStoreException(Throwable cause) {
        super(cause);
    }

    public CacheStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
