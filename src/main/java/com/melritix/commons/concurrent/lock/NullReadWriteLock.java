/*
 * A ReadWriteLock singleton whose read and write locks are the same NullLock.getInstance() object,
 * reached only through getInstance().
 */
package com.melritix.commons.concurrent.lock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public class NullReadWriteLock implements ReadWriteLock {
    private static final NullReadWriteLock INSTANCE = new NullReadWriteLock();

    public static NullReadWriteLock getInstance() {
        return INSTANCE;
    }

    /**
     * The private constructor keeps INSTANCE the only object of this class.
     */
    private NullReadWriteLock() {}

    @Override
    public Lock readLock() {
        return NullLock.getInstance();
    }

    @Override
    public Lock writeLock() {
        return NullLock.getInstance();
    }
}
