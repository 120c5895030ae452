/*
 * Exposes one NFDeviceCache through the NFCacheModel interface by forwarding every cache operation
 * to it. Updates, removals and clears made here change the same cache instance that NFClientModel
 * keeps in its map. It also takes the latest key as the last element of the wrapped cache's key
 * list, and the latest value as the value stored under that key.
 */
package com.melritix.lanet.client.core.netflow.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCache;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFDeviceCacheValue;

import java.util.List;

public class NFDeviceCacheModel implements NFCacheModel<NFDeviceCacheKey, NFDeviceCacheValue> {

    private NFDeviceCache cache = null;

    public NFDeviceCacheModel(NFDeviceCache cache) {
        ValidationUtils.checkNull(cache);
        this.cache = cache;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NFDeviceCacheKey getLatestKey() {
        // With keys [a, b] the result is b; an empty list throws IllegalArgumentException here
        // rather than letting get(-1) fail with an index error.
        List<NFDeviceCacheKey> keys = getKeys();
        if (keys.isEmpty()) {
            throw new IllegalArgumentException("There are no keys in the interface cache.");
        }

        return keys.get(keys.size() - 1);
    }

    public NFDeviceCacheValue getLatestValue() {
        // An empty cache fails here with its own message before getLatestKey runs; otherwise the
        // value is looked up under that key.
        if (isEmpty()) {
            throw new IllegalArgumentException("The cache is empty.");
        }

        return get(getLatestKey());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        cache.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NFDeviceCacheValue get(NFDeviceCacheKey key) {
        return cache.get(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<NFDeviceCacheKey> getKeys() {
        return cache.getKeys();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasValue(NFDeviceCacheKey key) {
        return cache.hasValue(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEmpty() {
        return cache.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NFDeviceCacheValue remove(NFDeviceCacheKey key) {
        return cache.remove(key);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(NFDeviceCacheKey key, NFDeviceCacheValue value) {
        cache.update(key, value);
    }

}
