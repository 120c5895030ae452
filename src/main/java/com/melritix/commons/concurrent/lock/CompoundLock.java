package com.melritix.commons.concurrent.lock;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import net.jcip.annotations.ThreadSafe;

/**
 * A compound lock is a collection of locks that locks and unlocks all its inner locks together.
 */
@ThreadSafe
public class CompoundLock implements Lock {
    /**
     * Inner locks in acquisition order. lock() and every tryLock variant take them first to last,
     * and unlock() releases them in that same order.
     */
    private final ImmutableList<Lock> locks;

    /**
     * @param locks The collection of locks composing this compound lock.
     */
    public CompoundLock(Lock... locks) {
        this(Arrays.asList(locks));
    }

    /**
     * @param locks The collection of locks composing this compound lock.
     */
    public CompoundLock(Collection<Lock> locks) {
        if (locks == null) {
            throw new IllegalArgumentException("locks is null");
        }

        // The list is fixed at construction, so every caller acquires the same inner locks in one
        // order.
        this.locks = CollectionUtils.toImmutableList(locks);
    }

    /**
     * Acquire the lock by acquiring all locks of this compound lock.
     */
    @Override
    public void lock() {
        // Blocks on each inner lock in turn. Two compound locks sharing inner locks in different
        // orders can deadlock, each thread holding one and waiting for the other.
        for (Lock lock : this.locks) {
            lock.lock();
        }
    }

    /**
     * Acquire the lock by acquiring all locks of this compound lock. If any of the locks of this compound lock can't be acquired due
     * to an interruption signal then all acquired locks of this compound lock are released.
     * 
     * @see java.util.concurrent.locks.Lock#lockInterruptibly()
     */
    @Override
    public void lockInterruptibly() throws InterruptedException {
        // index counts the locks already acquired, so the handler releases exactly locks 0 to
        // index-1 and never the one whose acquisition was interrupted.
        int index = 0;

        try {
            for (; index < this.locks.size(); index++) {
                this.locks.get(index).lockInterruptibly();
            }
        } catch (InterruptedException ie) {
            for (int i = 0; i < index; i++) {
                this.locks.get(i).unlock();
            }

            throw ie;
        }
    }

    /**
     * Acquire the lock only if all locks of this compound lock are free at the time of invocation. If any of the locks of this
     * compound lock can't be acquired then none lock is acquired.
     * 
     * @see java.util.concurrent.locks.Lock#tryLock()
     */
    @Override
    public boolean tryLock() {
        boolean success = true;
        int index = 0;

        // The loop stops after the first failure, but index has already moved past it. With 3
        // locks and the second failing, index ends at 2.
        for (; success && index < this.locks.size(); index++) {
            success &= this.locks.get(index).tryLock();
        }

        // index - 1 is the lock that failed, so only the locks before it are released. With index
        // 2, only lock 0 is unlocked.
        if (!success) {
            // release the locks acquired before the one that failed
            for (int i = 0; i < index - 1; i++) {
                this.locks.get(i).unlock();
            }
        }

        return success;
    }

    /**
     * Acquire the lock if all locks of this compound lock becomes available within the given waiting time and the current thread has not
     * been interrupted. If any of the locks of this compound lock can't be acquired then none lock is acquired.
     * 
     * @see java.util.concurrent.locks.Lock#tryLock(long, java.util.concurrent.TimeUnit)
     */
    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        final int size = this.locks.size();

        // An empty compound lock succeeds at once, as lock() and tryLock() do with no inner locks.
        if (size == 0) {
            return true;
        } else if (size == 1) {
            // A single lock gets the whole budget directly, with no deadline bookkeeping.
            return this.locks.get(0).tryLock(time, unit);
        } else {
            long remainingNanos = unit.toNanos(time);
            // One deadline covers the whole set. The first lock may use the full wait and each
            // later lock gets what is left. With a 100 ms budget and 70 ms spent on lock 0, lock 1
            // gets 30 ms. Past the deadline the remaining time is zero or negative and is passed
            // on as is.
            long untilNanos = System.nanoTime() + remainingNanos;
            boolean success = true;
            int index = 0;

            for (; success && index < this.locks.size(); index++) {
                if (index > 0) {
                    remainingNanos = untilNanos - System.nanoTime();
                }

                success &= this.locks.get(index).tryLock(remainingNanos, TimeUnit.NANOSECONDS);
            }

            if (!success) {
                // release the locks acquired before the one that failed
                for (int i = 0; i < index - 1; i++) {
                    this.locks.get(i).unlock();
                }
            }

            return success;
        }
    }

    /**
     * Release the lock by releasing all locks of this compound lock.
     */
    @Override
    public void unlock() {
        for (Lock lock : this.locks) {
            lock.unlock();
        }
    }

    /**
     * Not implemented.
     */
    @Override
    public Condition newCondition() {
        // Always throws, so a compound lock cannot back a Condition.
        throw new UnsupportedOperationException();
    }
}
