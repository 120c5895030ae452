package com.melritix.commons.concurrent;

/**
 * An object that wraps a {@link Runnable}.
 */
public interface RunnableWrapper {

    /**
     * Returns the wrapped runnable, for example the one a RunnableCallable runs.
     */
    Runnable getRunnable();
}
