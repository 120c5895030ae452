/*
 * Holds the latest dashboard result for each cache key in a HashMap, and every read and write
 * happens under one private lock. update replaces any earlier value for the key, and getValue
 * returns null for an absent key.
 */
package com.melritix.lanet.server.core.tech.ipsla.dashboard.query;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ipsla.IpslaDashboardDto2;

import java.util.HashMap;
import java.util.Map;

public class IpslaDashboardCache {

    private Map<IpslaDashboardCacheKey, IpslaDashboardDto2> resultMap;

    private final Object lock = new Object();

    public IpslaDashboardCache() {
        resultMap = new HashMap<>();
    }

    /**
     * Null keys and values are rejected, so a stored value is never null and hasValue agrees with
     * a non-null getValue.
     */
    public void update(final IpslaDashboardCacheKey ipslaDashboardCacheKey, final IpslaDashboardDto2 dto) {
        ValidationUtils.checkNull(ipslaDashboardCacheKey);
        ValidationUtils.checkNull(dto);

        synchronized (lock) {
            resultMap.put(ipslaDashboardCacheKey, dto);
        }
    }

    public IpslaDashboardDto2 getValue(final IpslaDashboardCacheKey ipslaDashboardCacheKey) {
        ValidationUtils.checkNull(ipslaDashboardCacheKey);

        synchronized (lock) {
            return resultMap.get(ipslaDashboardCacheKey);
        }
    }

    public boolean hasValue(final IpslaDashboardCacheKey ipslaDashboardCacheKey) {
        // Reads the map under the lock.
        synchronized (lock) {
            return resultMap.containsKey(ipslaDashboardCacheKey);
        }
    }

    /**
     * Removes one key; if the key is absent, nothing changes.
     */
    public void clear(final IpslaDashboardCacheKey ipslaDashboardCacheKey) {
        synchronized (lock) {
            resultMap.remove(ipslaDashboardCacheKey);
        }
    }

    public void clear() {
        synchronized (lock) {
            resultMap.clear();
        }
    }
}
