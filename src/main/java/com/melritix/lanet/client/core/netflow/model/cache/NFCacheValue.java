package com.melritix.lanet.client.core.netflow.model.cache;

/**
 * The value used in the mechanism along with NFCacheKey
 */
public interface NFCacheValue {

}
