/*
 * Creates threads at one fixed priority. Each thread comes from the wrapped ThreadFactory when one
 * is given and otherwise from a plain Thread constructor.
 */
package com.melritix.commons.concurrent;

import java.util.concurrent.ThreadFactory;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link ThreadFactory} implementation that sets the priority of the created threads, optionally delegating
 * the thread creation to another {@link ThreadFactory}.
 */
@ThreadSafe
public class PriorityThreadFactory implements ThreadFactory {

    private final int threadPriority;
    private final ThreadFactory threadFactory;

    public PriorityThreadFactory(int threadPriority) {
        this(threadPriority, null);
    }

    public PriorityThreadFactory(int threadPriority, ThreadFactory threadFactory) {

        // Valid priorities run from Thread.MIN_PRIORITY to Thread.MAX_PRIORITY, 1 to 10, so a bad
        // value fails here rather than later in setPriority.
        if(threadPriority < Thread.MIN_PRIORITY || threadPriority > Thread.MAX_PRIORITY) {
            throw new IllegalArgumentException("not a valid thread priority: " + threadPriority);
        }

        this.threadPriority = threadPriority;
        this.threadFactory = threadFactory;
    }

    @Override
    public Thread newThread(Runnable r) {

        if(r == null) {
            throw new IllegalArgumentException("r is null");
        }

        Thread t = threadFactory != null ? threadFactory.newThread(r) : new Thread(r);
        // Set after creation, so it replaces whatever priority the wrapped factory gave the
        // thread.
        t.setPriority(threadPriority);

        return t;
    }
}
