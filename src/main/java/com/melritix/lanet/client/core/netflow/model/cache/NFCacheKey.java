package com.melritix.lanet.client.core.netflow.model.cache;

/**
 * The key used in the netflow cache mechanism.
 * NFCacheKey implementations must override hashcode() and equals().
 */
public interface NFCacheKey {

}
