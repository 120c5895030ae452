package com.melritix.commons.util;

import java.util.List;

/**
 * Interface that implementing classes may use in order to be notified
 * about asynchronous cache events taking place in an asynchronous cache.
 *
 * @param <K> the type of the keys maintained by the cache
 * @param <V> the type of the values maintained by the cache
 */
public interface AsyncCacheListener<K, V> {
    /**
     * Invoked when one or more events take place in an asynchronous
     * cache being observed.
     *
     * @param events the list of the changes that have occurred in the
     *               cache being observed.
     */
    void asyncCacheEvents(List<AsyncCacheEvent<K, V>> events);
}
