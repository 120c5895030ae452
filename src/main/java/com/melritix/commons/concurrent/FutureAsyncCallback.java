/*
 * Completes a Future through AsyncCallback callbacks. The first of onSuccess, onFailure and cancel
 * stores its Result in resultRef by compare-and-set and counts doneLatch down, which releases
 * threads blocked in get. Later calls leave the stored outcome as it is. The optional delegate is
 * still told of every onSuccess and onFailure call, including calls that came too late to set the
 * outcome.
 */
package com.melritix.commons.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class FutureAsyncCallback<T> implements AsyncCallback<T>, Future<T> {

    private final AsyncCallback<T> delegate;
    private final AtomicReference<Result<T>> resultRef = new AtomicReference<>();
    private final CountDownLatch doneLatch = new CountDownLatch(1);

    public FutureAsyncCallback() {
        this.delegate = null;
    }

    public FutureAsyncCallback(AsyncCallback<T> delegate) {
        if(delegate == null) {
            throw new IllegalArgumentException("delegate is null");
        }
        this.delegate = delegate;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // cancel only marks the outcome, and mayInterruptIfRunning is not used. After a success, a
        // failure or an earlier cancel, this returns false.
        if(resultRef.compareAndSet(null, new Result<T>())) {
            doneLatch.countDown();
            return true;
        }

        return false;
    }

    @Override
    public boolean isCancelled() {
        Result<T> result = resultRef.get();
        return (result != null) && result.isCancelled();
    }

    @Override
    public boolean isDone() {
        return resultRef.get() != null;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {

        doneLatch.await();
        // Never null here, because the Result is stored before the latch is counted down.
        Result<T> result = resultRef.get();

        if (result.isCancelled()) {
            throw new CancellationException();
        }

        // A stored failure is wrapped in ExecutionException, as the Future contract requires.
        if (result.getThrowable() != null) {
            throw new ExecutionException(result.getThrowable());
        }

        return result.getValue();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {

        // On timeout no Result is read. A zero or negative timeout succeeds only if the outcome is
        // already set.
        if (!doneLatch.await(timeout, unit)) {
            throw new TimeoutException();
        }
        Result<T> result = resultRef.get();

        if (result.isCancelled()) {
            throw new CancellationException();
        }

        if (result.getThrowable() != null) {
            throw new ExecutionException(result.getThrowable());
        }

        return result.getValue();
    }

    @Override
    public void onSuccess(T result) {
        // Example: onSuccess("a") followed by onFailure(e) leaves get returning "a", yet the
        // delegate receives both calls.
        if(resultRef.compareAndSet(null, new Result<T>(result))) {
            doneLatch.countDown();
        }

        if(delegate != null) {
            delegate.onSuccess(result);
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        // onFailure(null) throws IllegalArgumentException from the Result constructor before the
        // compare-and-set, so neither the outcome nor the delegate is touched.
        if(resultRef.compareAndSet(null, new Result<T>(throwable))) {
            doneLatch.countDown();
        }

        if(delegate != null) {
            delegate.onFailure(throwable);
        }
    }

    /**
     * Holds exactly one outcome: a value, which may be null, a non-null throwable, or
     * cancellation.
     */
    private static class Result<T> {

        private final T value;
        private final Throwable throwable;
        private final boolean cancelled;

        private Result(T value) {
            this.value = value;
            this.throwable = null;
            this.cancelled = false;
        }

        private Result(Throwable throwable) {

            if(throwable == null) {
                throw new IllegalArgumentException("throwable is null");
            }

            this.value = null;
            this.throwable = throwable;
            this.cancelled = false;
        }

        private Result() {
            this.value = null;
            this.throwable = null;
            this.cancelled = true;
        }

        public T getValue() {
            return value;
        }

        public Throwable getThrowable() {
            return throwable;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
