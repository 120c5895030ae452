/*
 * Names the NFCacheType that a cache type key selects.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

public interface NFCacheTypeKey {

    NFCacheType getCacheType();

}
