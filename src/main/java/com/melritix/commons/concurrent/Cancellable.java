package com.melritix.commons.concurrent;

import java.util.concurrent.Callable;

/**
 * A Callable that can also be told, through cancel(), to stop the operation that call() runs.
 */
public interface Cancellable<T> extends Callable<T>
{
    /**
     * Cancels the operation performed by {@link #call()}.
     */
    void cancel();
}
