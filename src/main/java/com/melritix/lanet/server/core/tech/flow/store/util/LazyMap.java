package com.melritix.lanet.server.core.tech.flow.store.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Map implementation which is backed initially by the specified map, but any values missing from the
 * backing map are constructed on-demand and stored in this map.
 *
 * @param <K> type for keys
 * @param <V> type for values
 */
public class LazyMap<K, V> extends HashMap<K, V> {

  private final Supplier<V> factory;

  public LazyMap(Map<K, V> map, Supplier<V> factory) {
    super(map);
    if (factory == null) {
      throw new IllegalArgumentException("factory is null");
    }
    this.factory = factory;
  }

  public LazyMap(Supplier<V> factory) {
    if (factory == null) {
      throw new IllegalArgumentException("factory is null");
    }
    this.factory = factory;
  }

  /**
   * A missing key, or one mapped to null, gets a fresh factory value stored under it, so get adds
   * entries. The cast is unchecked, so a key of another type is stored as is.
   */
  @Override
  public V get(Object key) {
    V value = super.get(key);

    if (value == null) {
      @SuppressWarnings("unchecked")
      K k = (K) key;

      value = factory.get();
      put(k, value);
    }

    return value;
  }

}
