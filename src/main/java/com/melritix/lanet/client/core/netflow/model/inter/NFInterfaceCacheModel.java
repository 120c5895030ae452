/*
 * Wraps an interface cache so each read, write and compound operation runs while holding one lock.
 * getLatestValue checks emptiness, finds the latest key and reads its value all under that lock,
 * so no other thread can clear or remove entries in between. Java monitors are reentrant, so the
 * nested calls re-take cacheLock without blocking. isDataValid tells whether cached data still
 * matches a caller's poll interval and source.
 */
package com.melritix.lanet.client.core.netflow.model.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.model.NFCacheModel;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCache;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheKey;
import com.melritix.lanet.client.core.netflow.model.cache.NFInterfaceCacheValue;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceBean;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class NFInterfaceCacheModel implements NFCacheModel<NFInterfaceCacheKey, NFInterfaceCacheValue> {

    private static final Logger LOGGER = LogManager.getLogger();
    private NFInterfaceCache cache;
    /**
     * Guards every access to cache in this class, including the compound latest-key and
     * latest-value lookups.
     */
    private Object cacheLock = new Object();

    public NFInterfaceCacheModel(NFInterfaceCache cache) {
        ValidationUtils.checkNull(cache);

        this.cache = cache;
    }

    @GuardedBy("cacheLock")
    @Override
    public NFInterfaceCacheKey getLatestKey() {
        synchronized (cacheLock) {
            List<NFInterfaceCacheKey> keys = getKeys();
            if (keys.isEmpty()) {
                // With no keys the index below would be -1, so an empty key list throws first.
                throw new IllegalArgumentException("There are no keys in the interface cache.");
            }
            // Latest means whichever key the cache lists last, so this depends on the order
            // getKeys returns.
            return keys.get(keys.size() - 1);
        }
    }

    @GuardedBy("cacheLock")
    public NFInterfaceCacheValue getLatestValue() {
        synchronized (cacheLock) {
            // An empty cache throws rather than returning null.
            if (isEmpty()) {
                throw new IllegalArgumentException("The cache is empty.");
            }
            return get(getLatestKey());
        }
    }

    @GuardedBy("cacheLock")
    @Override
    public void clear() {
        synchronized (cacheLock) {
            cache.clear();
        }
    }

    @GuardedBy("cacheLock")
    @Override
    public NFInterfaceCacheValue get(NFInterfaceCacheKey key) {
        synchronized (cacheLock) {
            return cache.get(key);
        }
    }

    @GuardedBy("cacheLock")
    @Override
    public List<NFInterfaceCacheKey> getKeys() {
        synchronized (cacheLock) {
            return cache.getKeys();
        }
    }

    @GuardedBy("cacheLock")
    @Override
    public boolean hasValue(NFInterfaceCacheKey key) {
        synchronized (cacheLock) {
            return cache.hasValue(key);
        }
    }

    @GuardedBy("cacheLock")
    @Override
    public boolean isEmpty() {
        synchronized (cacheLock) {
            return cache.isEmpty();
        }
    }

    @GuardedBy("cacheLock")
    @Override
    public NFInterfaceCacheValue remove(NFInterfaceCacheKey key) {
        synchronized (cacheLock) {
            return cache.remove(key);
        }
    }

    @GuardedBy("cacheLock")
    @Override
    public void update(NFInterfaceCacheKey key, NFInterfaceCacheValue value) {
        synchronized (cacheLock) {
            cache.update(key, value);
        }
    }

    /**
     * Reads only the given beans, so it needs no lock; keys keep bean order and duplicates are
     * kept.
     */
    public List<String> createKeys(List<NFInterfaceBean> beans) {
        List<String> keys = new ArrayList<>();
        for (NFInterfaceBean bean : beans) {
            keys.add(bean.getKey());
        }

        return keys;
    }

    @GuardedBy("cacheLock")
    public void setExpirationPaused(boolean isPaused) {
        synchronized (cacheLock) {
            // True pauses the cache's expiration and false restarts it.
            if (isPaused) {
                cache.pauseExpiration();
            } else {
                cache.startExpiration();
            }
        }
    }
    
    @GuardedBy("cacheLock")
    public boolean isDataValid(long pollInterval, NetFlowSource source) {
        synchronized (cacheLock) {
            // Both values must match; the source is compared with ==, the poll interval by value.
            return cache.getPollInterval() == pollInterval && cache.getSource() == source;
        }
    }
}
