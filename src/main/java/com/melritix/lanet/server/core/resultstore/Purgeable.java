package com.melritix.lanet.server.core.resultstore;

/**
 * This interface is to be implemented by all classes which have the capability to remove old
 * or stale data.
 * 
 */
public interface Purgeable<T> {
    /**
     * PeriodicPurgingManager ignores the return value and only logs what this throws.
     */
    T purge() throws Exception;
}
