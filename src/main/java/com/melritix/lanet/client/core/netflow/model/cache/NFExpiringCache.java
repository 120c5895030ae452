package com.melritix.lanet.client.core.netflow.model.cache;

import java.util.List;

/**
 * Interface cache whose values can expire; expiration can be paused and restarted, and
 * isExpirationActive reports the current state.
 */
public interface NFExpiringCache extends NFCache<NFInterfaceCacheKey, NFInterfaceCacheValue> {

    /**
     * This is the method used to indicate the items within the cache where the expiration value has passed.
     * This method should be implemented by way of traversing the entire cache and extract out the values marked
     * as isExpired() == true
     * 
     * @return list of NFInterfaceCacheValue objects
     */
    List<NFInterfaceCacheValue> getExpiredValues();

    void pauseExpiration();

    void startExpiration();

    boolean isExpirationActive();

}
