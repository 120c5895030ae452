/*
 * Lets several lookup caches share one bounded cache, one weight budget and one set of stats. Each
 * addCache call makes a new handler holding its lookup function and weigher. The returned cache
 * wraps every key with that handler, so the shared cache loads and weighs an entry through the
 * handler stored in its key.
 */
package com.melritix.epic.impl.util;

import com.google.common.cache.CacheStats;
import com.google.common.cache.Weigher;

import java.util.concurrent.ExecutionException;

public class LookupCacheGroup {

  private static final int DEFAULT_CONCURRENCY_LEVEL = 4;

  /**
   * Keys are CacheKey objects carrying their own handler, so a single loader and weigher serve
   * entries from every added cache.
   */
  private final LookupCache<CacheKey<Object, Object>, Object> cache;

  public LookupCacheGroup(long maximumWeight, boolean recordStats) {
    this(maximumWeight, DEFAULT_CONCURRENCY_LEVEL, recordStats);
  }

  public LookupCacheGroup(long maximumWeight, int concurrencyLevel, boolean recordStats) {
    // all from (K, V) to (CacheKey<Object, Object>, Object)
    XF<CacheKey<Object, Object>, Object> lookupFunc = CacheKey::load;
    // A weigher is always passed, so the shared cache bounds by total weight. Entries of caches
    // added without a weigher weigh 1, so a maximum of 1000 allows 1000 such entries across all of
    // them.
    Weigher<CacheKey<Object, Object>, Object> weigher = (key, value) -> key.weigh(value);
    this.cache = new LookupCacheImpl<>(lookupFunc, maximumWeight, weigher, concurrencyLevel, recordStats);
  }

  public <K, V> LookupCache<K, V> addCache(XF<K, V> lookupFunc) {
    return addCache(lookupFunc, null);
  }

  public <K, V> LookupCache<K, V> addCache(XF<K, V> lookupFunc, Weigher<K, V> weigher) {
    if (lookupFunc == null) {
      throw new IllegalArgumentException("lookupFunc is null");
    }

    // A new handler per call, compared by identity since it doesn't override equals, keeps equal
    // keys from different added caches apart.
    CacheHandler<K, V> cacheHandler = new CacheHandler<>(lookupFunc, weigher);

    return new LookupCache<K, V>() {
      @Override
      public V get(K key, GetListener listener) throws ExecutionException {
        // Raw casts bridge the caller's K and V to the shared cache's Object types; a null key
        // throws IllegalArgumentException from CacheKey.
        return (V) cache.get((CacheKey) new CacheKey<>(cacheHandler, key), listener);
      }
      @Override
      public void invalidate(K key) {
        cache.invalidate((CacheKey) new CacheKey<>(cacheHandler, key));
      }
      @Override
      public CacheStats getCacheStats() {
        // Stats are group-wide and cover every added cache, not only this one.
        return cache.getCacheStats();
      }
    };
  }

  public CacheStats getCacheStats() {
    return cache.getCacheStats();
  }

  private static class CacheHandler<K, V> implements XF<K, V>, Weigher<K, V> {

    private final XF<K, V> lookupFunc;
    private final Weigher<K, V> weigher;

    public CacheHandler(XF<K, V> lookupFunc, Weigher<K, V> weigher) {
      if (lookupFunc == null) {
        throw new IllegalArgumentException("lookupFunc is null");
      }

      this.lookupFunc = lookupFunc;
      this.weigher = weigher;
    }

    @Override
    public V f(K key) throws Exception {
      return lookupFunc.f(key);
    }

    @Override
    public int weigh(K key, V value) {
      return weigher != null ? weigher.weigh(key, value) : 1;
    }
  }

  private static class CacheKey<K, V> {

    private final CacheHandler<K, V> cacheHandler;
    private final K key;

    public CacheKey(CacheHandler<K, V> cacheHandler, K key) {
      if (cacheHandler == null) {
        throw new IllegalArgumentException("cacheHandler is null");
      }
      if (key == null) {
        throw new IllegalArgumentException("key is null");
      }

      this.cacheHandler = cacheHandler;
      this.key = key;
    }

    public V load() throws Exception {
      return cacheHandler.f(key);
    }

    public int weigh(V value) {
      return cacheHandler.weigh(key, value);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof CacheKey)) {
        return false;
      }
      CacheKey<?, ?> cacheKey = (CacheKey<?, ?>) o;
      // Both handler and key must match, and the handler check is by identity.
      return cacheHandler.equals(cacheKey.cacheHandler) && key.equals(cacheKey.key);
    }

    @Override
    public int hashCode() {
      return cacheHandler.hashCode() ^ key.hashCode();
    }

    @Override
    public String toString() {
      return "LookupCacheGroup.CacheKey[cacheHandler=" + cacheHandler + ",key=" + key + "]";
    }
  }
}
