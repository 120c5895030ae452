/*
 * Runs the wrapped callable once on the shared executor and blocks the caller until it finishes,
 * while letting another thread cancel the submitted task. The Future is published under
 * futureLock, so a second call() fails and cancel() sees either null or the submitted Future.
 */
package com.melritix.commons.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class AbandoningCancellable<T> implements Cancellable<T>
{
    private final Callable<T> callable;
    private final Object futureLock = new Object();
    private volatile Future<T> future;

    public AbandoningCancellable(Callable<T> callable)
    {
        if (callable == null) throw new IllegalArgumentException("callable is null");

        this.callable = callable;
    }

    public T call() throws Exception
    {
        ExecutorService executor = ThreadManagement.getSharedExecutorService();
        synchronized (futureLock)
        {
            if (future != null)
            {
                throw new IllegalStateException("call() already invoked");
            }
            // Submitting inside the lock makes the null check and the assignment one step.
            future = executor.submit(callable);
        }

        try
        {
            return ThreadUtils.getUninterruptibly(future);
        }
        catch (ExecutionException ee)
        {
            // Unwrap the actual exception, if possible.
            Throwable cause = ee.getCause();
            // A cause that is an Error or other non-Exception Throwable is rethrown still wrapped
            // in the ExecutionException.
            throw (cause instanceof Exception ? (Exception) cause : ee);
        }
    }

    public void cancel()
    {
        Future<T> future;
        synchronized (futureLock)
        {
            future = this.future;
        }

        if (future != null)
        {
            // Passing false leaves an already running task uninterrupted; cancel() before call()
            // does nothing.
            future.cancel(false);
        }
    }

}
