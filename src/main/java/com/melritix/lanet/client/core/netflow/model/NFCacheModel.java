package com.melritix.lanet.client.core.netflow.model;

import com.melritix.lanet.client.core.netflow.model.cache.NFCache;

/**
 * The interface for a NetFlow model that holds NetFlow records and can return latest key.
 * 
 * 
 */
public interface NFCacheModel<K, V> extends NFCache<K, V> {
    
    /**
     * Returns the key of the last (newest) record inserted in the cache.
     * 
     * @return The key of the newest record in the cache.
     */
    K getLatestKey();

}
