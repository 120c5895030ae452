package com.melritix.commons.util;

import net.jcip.annotations.ThreadSafe;

/**
 * Cache of values per key, loaded in the background. Changes of the cache are
 * reported to {@link AsyncCacheListener}s.
 */
@ThreadSafe
public interface AsyncCache<K, V> {

    /**
     * Adds the specified listener.
     *
     * @param listener listener for receiving updates
     */
    void addAsyncCacheListener(AsyncCacheListener<K, V> listener);

    /**
     * Removes the specified listener.
     *
     * @param listener listener for receiving updates
     */
    void removeAsyncCacheListener(AsyncCacheListener<K, V> listener);

    /**
     * Fires the current state of the cache (valid and invalid entries).
     */
    void fireState();

    /**
     * Synchronizes with the cache listeners to ensure that any value change
     * event triggered at the time of the method invocation is when the method
     * returns consumed by listeners. Note: calling this method from a listener
     * would result in a deadlock!
     */
    void syncListeners();

    /**
     * Returns the value that was previously cached, whether it is stale or not.
     * If no valid value is cached, the result is null.
     * <p/>
     * This method never triggers loading values.
     *
     * @param key for the requested data
     * @return the cached value, null if no valid cached value was available
     */
    V getCachedValue(K key);

    /**
     * Returns the value that was previously cached when the value is no older
     * than the specified max age.
     *
     * @param key          for the requested data
     * @param maxAgeMillis the max age wanted for the value
     * @return the cached value, null if no valid, fresh enough cached value was available
     */
    V getCachedValue(K key, long maxAgeMillis);

    /**
     * Returns the value from cache or loads it.
     * <p/>
     * When a load is needed as there is no valid cached value,
     * the thread of the caller is blocked until there is a value or an
     * exception to be returned.
     *
     * @param key for the requested data
     * @return the cached or newly loaded value
     * @throws AsyncCacheLoadException if loading the value failed
     */
    V getValue(K key) throws AsyncCacheLoadException;

    /**
     * Returns the value from cache or loads it.
     * <p/>
     * When a load is needed because the cached value, if any, is invalid or too stale,
     * the thread of the caller is blocked until there is a value or an
     * exception to be returned.
     *
     * @param key          for the requested data
     * @param maxAgeMillis max age of the value; older values are reloaded
     * @return the cached or newly loaded value
     * @throws AsyncCacheLoadException if loading the value failed
     */
    V getValue(K key, long maxAgeMillis) throws AsyncCacheLoadException;

    /**
     * Same as <code>getValue()</code> but requires a value that is not older than the call, so that the value is loaded.
     *
     * @param key key
     * @return the newly loaded value
     * @throws AsyncCacheLoadException if loading the value failed
     */
    V loadValue(K key) throws AsyncCacheLoadException;

    /**
     * Marks the current value held in cache as invalid, such that the next call to
     * <code>getValue()</code> loads a new value.
     * <p/>
     * The method only makes invalidations appear if the request to do so is not obsolete
     * with respect to other state changes corresponding to it.
     *
     * @param key for the requested data to invalidate
     */
    void invalidateCachedValue(K key);

    /**
     * Marks the current value held in cache as invalid, such that the next call to
     * <code>getValue()</code> loads a new value.
     * <p/>
     * The method only makes invalidations appear if the request to do so is not obsolete
     * with respect to other state changes corresponding to it.
     *
     * @param key                   key
     * @param invalidatedTimeMillis when the decision takes place
     */
    void invalidateCachedValue(K key, long invalidatedTimeMillis);

    /**
     * Schedules a load task unless a valid value is cached or a valid load task
     * is already pending for the key.
     *
     * @param key for the requested data to load
     */
    void loadCachedValue(K key);

    /**
     * Schedules a load even if there exists a valid cached value, unless a valid
     * load task is already pending for the key.
     *
     * @param key for the requested data to load
     */
    void reloadCachedValue(K key);

    /**
     * Stores the value unless the cached entry is more recent.
     *
     * @param key   for the requested data
     * @param value value to store in the cache for this key
     */
    void storeCachedValue(K key, V value);

    /**
     * Stores the value unless the cached entry is more recent.
     *
     * @param key               for the requested data
     * @param value             value to store in the cache for this key
     * @param loadedTimeMillis  time in milli seconds when this value was known to be correct
     */
    void storeCachedValue(K key, V value, long loadedTimeMillis);
}
