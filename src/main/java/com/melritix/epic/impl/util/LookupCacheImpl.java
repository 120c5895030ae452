/*
 * Guava-backed cache that loads missing values through a lookup function and reports each get to
 * an optional listener. Values are wrapped in a holder that records the weight Guava's weigher
 * computed, so get can pass that weight to the listener.
 */
package com.melritix.epic.impl.util;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.google.common.cache.Weigher;

import java.util.concurrent.ExecutionException;

public class LookupCacheImpl<K, V> implements LookupCache<K, V> {

  private final Cache<K, Value<V>> cache;
  private final XF<K, Value<V>> lookupFunc;

  public LookupCacheImpl(XF<K, V> lookupFunc, long maximumWeight, Weigher<K, V> weigher, int concurrencyLevel, boolean recordStats) {
    if (lookupFunc == null) {
      throw new IllegalArgumentException("lookupFunc is null");
    }

    CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder()
        .concurrencyLevel(concurrencyLevel);

    // With a weigher the bound is total weight; without one, maximumWeight is used as an entry
    // count and each holder keeps weight 1.
    if (weigher != null) {
      builder.maximumWeight(maximumWeight);
      builder.weigher((key, value) -> {
        // The weight is stored on the holder as Guava computes it on insert, so later gets can
        // report it.
        int weight = weigher.weigh((K) key, ((Value<V>) value).getValue());
        ((Value<V>) value).setWeight(weight);
        return weight;
      });
    } else {
      builder.maximumSize(maximumWeight);
    }

    if (recordStats) {
      builder.recordStats();
    }

    this.cache = builder.<K, Value<V>>build();

    this.lookupFunc = key -> new Value<>(lookupFunc.f(key));
  }

  @Override
  public V get(K key, GetListener listener) throws ExecutionException {
    Value<V> value;
    try {
      // A one-element array lets the loader lambda flag a miss; the loader runs only when this
      // call computes the value itself.
      final boolean[] cacheMiss = listener != null ? new boolean[1] : null;
      value = cache.get(key, () -> {
        if (listener != null) {
          cacheMiss[0] = true;
        }
        return lookupFunc.f(key);
      });
      if (listener != null) {
        listener.getSucceeded(value.getWeight(), cacheMiss[0]);
      }
    } catch (Exception e) {
      if (listener != null) {
        listener.getFailed();
      }
      // Rethrown as-is after getFailed; a null loaded value fails inside the holder and so also
      // lands here.
      throw e;
    }
    return value.getValue();
  }

  @Override
  public void invalidate(K key) {
    cache.invalidate(key);
  }

  @Override
  public CacheStats getCacheStats() {
    return cache.stats();
  }

  private static class Value<V> {

    private final V value;
    private volatile int weight = 1;

    public Value(V value) {
      if (value == null) {
        throw new IllegalArgumentException("value is null");
      }
      this.value = value;
    }

    public V getValue() {
      return value;
    }

    public void setWeight(int weight) {
      this.weight = weight;
    }

    public int getWeight() {
      return weight;
    }
  }
}
