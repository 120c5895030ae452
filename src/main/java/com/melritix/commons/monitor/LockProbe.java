package com.melritix.commons.monitor;

/**
 * <p>All methods of this interface should return as quickly as possible (i.e., execution of probe code must not
 * put the caller into a blocking state).</p>
 */
public interface LockProbe extends Probe {

    /**
     * Called in the order start, acquire, stop, with the same id for one use of the lock.
     */
    void start(long id);

    void acquire(long id);

    void stop(long id);

}
