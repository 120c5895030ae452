/*
 * Write-once value: the first set stores the value and releases the latch, later sets are ignored,
 * and get waits uninterruptibly until set.
 */
package com.melritix.lanet.server.akka.util.bridge;

import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.concurrent.ThreadUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class SettableFutureValue<T> implements FutureValue<T> {

    private final AtomicReference<ImmutableSingleton<T>> ref = new AtomicReference();

    private final CountDownLatch latch = new CountDownLatch(1);

    public void set(T value) {
        // Wrapping lets null be stored, since a null reference means unset.
        if (ref.compareAndSet(null, new ImmutableSingleton(value))) {
            latch.countDown();
        }
    }

    @Override
    public T get() {
        ThreadUtils.awaitUninterruptibly(latch);
        return ref.get().get();
    }
}
