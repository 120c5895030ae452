package com.melritix.commons.concurrent;

import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.util.ValidationUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

/**
 * A latch built on a {@link CountDownLatch} which holds a reference: waiting threads are released once the reference is set
 * with the {@link #set(Object)} method. Only the first value set is kept.
 */
@ThreadSafe
public class ReferenceLatch<T> {

    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Wrapped so that null can be set and still told apart from "not set".
     */
    private final AtomicReference<ImmutableSingleton<T>> value = new AtomicReference<>();

    public void set(T value) {
        // Only the first set counts; later values are ignored.
        if (this.value.compareAndSet(null, new ImmutableSingleton<>(value))) {
            latch.countDown();
        }
    }

    public boolean isSet() {
        return value.get() != null;
    }

    public T get() {

        ImmutableSingleton<T> setValue = value.get();
        if (setValue != null) {
            return setValue.get();
        }

        ThreadUtils.awaitUninterruptibly(latch);
        // The value is set before countDown, so it is non-null once the latch opens.
        return value.get().get();
    }

    public T get(long timeout, TimeUnit unit) throws TimeoutException {

        ValidationUtils.checkNull(unit);

        ImmutableSingleton<T> setValue = value.get();
        if (setValue != null) {
            return setValue.get();
        }

        // Interrupts do not end the wait. If nothing is set within the timeout, TimeoutException
        // is thrown.
        boolean completed = ThreadUtils.awaitUninterruptibly(latch, timeout, unit);
        if (!completed) {
            throw new TimeoutException();
        }

        return value.get().get();
    }
}
