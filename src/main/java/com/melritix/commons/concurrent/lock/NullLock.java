package com.melritix.commons.concurrent.lock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * A {@link Lock} that never blocks: every lock attempt succeeds at once and unlocking does nothing.
 * For code paths that need a lock object but no mutual exclusion.
 */
public class NullLock implements Lock {
    private static final NullLock INSTANCE = new NullLock();

    public static NullLock getInstance() {
        return INSTANCE;
    }

    private NullLock() {}

    @Override
    public void lock() {
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        // Like a real lock, an interrupted caller gets InterruptedException.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    @Override
    public boolean tryLock() {
        return true;
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        return true;
    }

    @Override
    public void unlock() {
    }

    /**
     * Conditions need a lock that is actually held, so none is offered.
     */
    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException("NullLock has no conditions");
    }
}
