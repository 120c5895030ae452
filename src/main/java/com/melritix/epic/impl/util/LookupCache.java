package com.melritix.epic.impl.util;

import com.google.common.cache.CacheStats;

import java.util.concurrent.ExecutionException;

/**
 * A cache for loading values on demand.
 * @param <K> the key type
 * @param <V> the value type
 */
public interface LookupCache<K, V> {

  /**
   * Returns the corresponding value for the key, using the given listener.
   * @param key the key
   * @param listener the listener, which can be null
   * @return the corresponding value for the key
   */
  V get(K key, GetListener listener) throws ExecutionException;

  /**
   * Clears the value from the cache.
   * @param key the key
   */
  void invalidate(K key);

  /**
   * @return the cache stats
   */
  CacheStats getCacheStats();

  /**
   * Callback for the outcome of a single get.
   */
  interface GetListener {
    /**
     * weight is the entry's recorded weight. cacheMiss is true when this call ran the loader.
     */
    void getSucceeded(int weight, boolean cacheMiss);
    void getFailed();
  }

  /**
   * No-op base, so a listener overrides only the callbacks it needs.
   */
  abstract class AbstractGetListener implements GetListener {
    @Override
    public void getSucceeded(int weight, boolean cacheMiss) {}
    @Override
    public void getFailed() {}
  }
}
