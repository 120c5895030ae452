package com.melritix.commons.concurrent;

import com.melritix.commons.collection.tuple.ImmutablePair;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * A supplier decorator that caches the instance retrieved on the first call to get() so that the same instance is always returned.
 * <p>
 * Other threads calling get() while the first call is in progress wait for its outcome. If the delegate supplier fails, the failure is
 * cached as well and rethrown on every call to {@link java.util.function.Supplier#get()}.
 */
public final class MemoizingSupplier<T> implements Supplier<T> {

    private final Supplier<T> supplier;
    private final AtomicBoolean creating = new AtomicBoolean();
    private final CountDownLatch created = new CountDownLatch(1);
    private ImmutablePair<T, Throwable> result;

    public MemoizingSupplier(Supplier<T> supplier) {

        if(supplier == null) {
            throw new IllegalArgumentException("supplier is null");
        }

        this.supplier = supplier;
    }

    @Override
    public T get() {

        // Once the latch is at zero, get only reads the cached outcome.
        if(created.getCount() > 0) {

            // Only the first caller runs the supplier; concurrent callers wait on the latch.
            if(creating.compareAndSet(false, true)) {
                try {
                    T value = supplier.get();
                    result = new ImmutablePair<>(value, null);
                } catch(Throwable t) {
                    result = new ImmutablePair<>(null, t);
                } finally {
                    // Counted down even when the supplier throws, so waiting threads always wake.
                    created.countDown();
                }

            } else {
                ThreadUtils.awaitUninterruptibly(created);
            }
        }

        if (result == null) {
            throw new RuntimeException("memoizer failed to produce a result");
        }

        Throwable t = result.getSecond();
        if (t != null) {
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else if (t instanceof Error) {
                throw (Error) t;
            }
            // A checked Throwable is wrapped with an empty message. The same cached Throwable is
            // rethrown on every call.
            throw new RuntimeException("", t);
        }

        return result.getFirst();
    }
}
