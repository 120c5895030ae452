/*
 * Latch whose count can go up and down; waiters block while the count is positive and are released
 * when it falls from positive to zero or below. The count is the AbstractQueuedSynchronizer state,
 * and releaseVersion is bumped on each such release. Each await captures the current version, so a
 * waiter is still let through if a release happened after it started, even if the count rose again
 * before it woke.
 */
package com.melritix.commons.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class CountingLatch
{
    private final Sync sync;

    // Incremented every time the count drops from positive to zero or below.
    // This is basically a stamp/revision.
    private final AtomicInteger releaseVersion = new AtomicInteger();

    public CountingLatch()
    {
        // Starting at zero means await returns at once until increment is called.
        this(0);
    }

    public CountingLatch(int initialCount)
    {
        sync = new Sync(initialCount);
    }

    public void increment()
    {
        sync.releaseShared(1);
    }

    public void decrement()
    {
        // The count may go below zero; from 1, two decrements give -1 and only the first one wakes
        // waiters.
        sync.releaseShared(-1);
    }

    public int getCount()
    {
        return sync.getCount();
    }

    public void await() throws InterruptedException
    {
        // The version is read before blocking; any release after this read lets the waiter pass.
        sync.acquireSharedInterruptibly(releaseVersion.get());
    }

    public void awaitUninterruptibly()
    {
        sync.acquireShared(releaseVersion.get());
    }

    public boolean await(long timeout, TimeUnit unit) throws InterruptedException
    {
        // Returns false if the timeout elapses with the count still positive and no release since
        // the call.
        return sync.tryAcquireSharedNanos(releaseVersion.get(), unit.toNanos(timeout));
    }

    private class Sync extends AbstractQueuedSynchronizer
    {
        public Sync(int initialCount)
        {
            setState(initialCount);
        }

        public int getCount()
        {
            return getState();
        }

        @Override
        public int tryAcquireShared(int version)
        {
            // A waiter also passes once a release happened since it started waiting,
            // even if the count has gone up again.
            boolean acquired = getState() <= 0 || releaseVersion.get() != version;
            return acquired ? 1 : -1;
        }

        @Override
        public boolean tryReleaseShared(int increment)
        {
            for (;;)
            {
                int fromState = getState();
                int toState = fromState + increment;

                // On a lost race with another increment or decrement, the loop rereads the state
                // and retries.
                if (compareAndSetState(fromState, toState))
                {
                    // For example 2 to 1 does not release, 1 to 0 does, and 0 to -1 does not
                    // because the count was already not positive.
                    boolean release = fromState > 0 && toState <= 0;
                    if (release) releaseVersion.incrementAndGet();
                    return release;
                }
                // Recheck state
            }
        }
    }
}
