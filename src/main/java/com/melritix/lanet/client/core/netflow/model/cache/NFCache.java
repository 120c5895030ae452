package com.melritix.lanet.client.core.netflow.model.cache;

import java.util.List;

/**
 * The device cache throws on get and remove of a missing key, so check hasValue first.
 */
public interface NFCache<K, V> {

    void clear();

    /**
     * Retrieve a value based on the given key. If there is no value based on
     * the key an IllegalArgumentException is thrown.
     * 
     * @param key
     *            the key to the value within the cache
     * 
     * @return the value based on the given key
     */
    V get(K key);

    boolean hasValue(K key);

    void update(K key, V value);

    V remove(K key);

    List<K> getKeys();

    boolean isEmpty();

}
