package com.melritix.commons.concurrent;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Standard locks are difficult to debug; they provide no hints to show which
 * thread is holding the lock, etc. This class can be used as a "drop-in"
 * replacement for regular locks in order to help with debugging.
 */
public final class DebugLock implements Lock
{
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * 10 seconds.
     */
    private static final long DEFAULT_TIMEOUT_MILLIS = 10 * 1000L;
    /**
     * This one scheduler thread runs the warning checks for every DebugLock instance.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactory()
        {
            public Thread newThread(Runnable r)
            {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setDaemon(true);
                return thread;
            }
        });

    private final ReentrantLock lock = new ReentrantLock();

    @GuardedBy("lock")
    private AtomicReference<ImmutablePair<Throwable, Thread>> lockRecord;
    private final long timeoutMillis;

    /**
     * Constructs an instance of this class that will warn you after a certain amount of time
     * when you do NOT UNLOCK the lock.  Your default warning time is {@link #DEFAULT_TIMEOUT_MILLIS}.
     */
    public DebugLock()
    {
        this(DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * Constructs an instance of this class that will warn you after a certain amount of time
     * when you do NOT UNLOCK the lock.
     * @param timeoutMillis
     */
    public DebugLock(long timeoutMillis)
    {
        if (timeoutMillis < 0) throw new IllegalArgumentException("timeoutMillis is negative");
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Each outermost acquire schedules one check that fires timeoutMillis later. Reentrant
     * acquires record nothing.
     */
    private void recordLocker()
    {
        // Record the lock for debugging only on the first (non-reentrant) acquire.
        if (lock.getHoldCount() == 1)
        {
            // Each acquire gets its own reference, so clearing it on unlock silences only that
            // acquire's check. A later acquire never answers an earlier check. The new Exception
            // records the acquiring stack.
            final AtomicReference<ImmutablePair<Throwable, Thread>> lockedRecord =
                new AtomicReference<ImmutablePair<Throwable,Thread>>(
                    new ImmutablePair<Throwable, Thread>(new Exception(), Thread.currentThread()));
            this.lockRecord = lockedRecord;
            EXECUTOR.schedule(new Runnable()
            {
                public void run()
                {
                    ImmutablePair<Throwable, Thread> record = lockedRecord.get();
                    if (record != null)
                    {
                        LOGGER.warn("lock never released (potential deadlock); showing trace for lock accquire",
                            record.getFirst());
                        Exception stackTrace = new Exception();
                        // Shows where the holding thread is now, which may differ from where it
                        // took the lock.
                        stackTrace.setStackTrace(record.getSecond().getStackTrace());
                        LOGGER.warn("showing current stack trace for acquiring thread, which may be deadlocked",
                            stackTrace);
                    }
                }
            }, timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void lock()
    {
        lock.lock();
        recordLocker();
    }

    /**
     * {@inheritDoc}
     */
    public void lockInterruptibly() throws InterruptedException
    {
        lock.lockInterruptibly();
        recordLocker();
    }

    /**
     * {@inheritDoc}
     */
    public boolean tryLock()
    {
        boolean locked = lock.tryLock();
        if (locked)
        {
            recordLocker();
        }
        return locked;
    }

    /**
     * {@inheritDoc}
     */
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException
    {
        boolean locked = lock.tryLock(time, unit);
        if (locked)
        {
            recordLocker();
        }
        return locked;
    }

    /**
     * {@inheritDoc}
     */
    public void unlock()
    {
        // Only the owner's outermost unlock clears the record. An unlock by a thread that does not
        // hold the lock skips this, and ReentrantLock.unlock then throws
        // IllegalMonitorStateException.
        if (lock.isHeldByCurrentThread() &&
          lock.getHoldCount() == 1)
        {
            // Go ahead and release the stack trace.
            lockRecord.set(null);
            lockRecord = null;
        }
        // The record is cleared first, so lockRecord is only written while the lock is held.
        lock.unlock();
    }

    /**
     * {@inheritDoc}
     */
    public Condition newCondition()
    {
        return lock.newCondition();
    }
}
