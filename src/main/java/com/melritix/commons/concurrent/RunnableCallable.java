/*
 * call() runs the wrapped Runnable on the calling thread and then returns the value fixed at
 * construction, which is null when the one-argument constructor was used. getRunnable exposes the
 * task through RunnableWrapper.
 */
package com.melritix.commons.concurrent;

import java.util.concurrent.Callable;

/**
 * Adapts a {@link Runnable} to a {@link Callable} that runs it and returns a fixed result.
 */
public final class RunnableCallable<T> implements Callable<T>, RunnableWrapper {

    private final Runnable runnable;
    private final T result;

    public RunnableCallable(Runnable runnable) {

        if(runnable == null) {
            throw new IllegalArgumentException("runnable is null");
        }

        this.runnable = runnable;
        this.result = null;
    }

    public RunnableCallable(Runnable runnable, T result) {

        if(runnable == null) {
            throw new IllegalArgumentException("runnable is null");
        }

        this.runnable = runnable;
        this.result = result;
    }

    @Override
    public Runnable getRunnable() {
        return runnable;
    }

    @Override
    public T call() {
        // An unchecked exception from run() propagates, and no result is returned.
        runnable.run();
        return result;
    }
}
