package com.melritix.commons.concurrent;

import java.util.concurrent.Callable;

/**
 * Interface for classes that wrap an inner callable.
 */
public interface CallableWrapper<T>
{
    /**
     * The callable that is being wrapped by this wrapper.
     */
    public Callable<T> getCallable();
}
