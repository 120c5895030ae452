package com.melritix.lanet.server.akka.util;

import akka.actor.Cancellable;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AbstractCancellable is an implementation of {@link Cancellable} based
 * on the template method pattern.
 */
public abstract class AbstractCancellable implements Cancellable {
    private final AtomicBoolean cancelled = new AtomicBoolean();

    @Override
    public boolean cancel() {
        // compareAndSet lets exactly one caller, even across threads, run doCancel; every later
        // call returns false and does nothing.
        if (cancelled.compareAndSet(false, true)) {
            doCancel();
            return true;
        }
        return false;
    }

    /**
     * Becomes true before doCancel runs, so it can read true while cancelling is still under way.
     */
    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Performs the actual task of cancelling. This method will be called
     * at most once.
     */
    protected abstract void doCancel();
}
