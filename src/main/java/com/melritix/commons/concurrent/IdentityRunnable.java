package com.melritix.commons.concurrent;

import com.melritix.commons.util.ValidationUtils;

/**
 * A task tagged with an identifying key, so that an executor such as
 * {@link SingleIdentityQueuedTaskExecutor} can tell tasks for the same key apart from others.
 * Running it runs the wrapped task.
 *
 * @param <K> the type of the key
 */
public final class IdentityRunnable<K> implements Runnable, IdentityObject<K> {

    private final K id;
    private final Runnable runnable;

    public IdentityRunnable(K id, Runnable runnable) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(runnable);
        this.id = id;
        this.runnable = runnable;
    }

    @Override
    public K getId() {
        return id;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
