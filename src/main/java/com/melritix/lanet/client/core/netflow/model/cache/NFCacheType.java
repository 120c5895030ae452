/*
 * Lists the four kinds of cache that a type key can select.
 */
package com.melritix.lanet.client.core.netflow.model.cache;

public enum NFCacheType {

    DEVICE, INTERFACE, PLAYBACK_DEVICE, TOP_ANALYSIS_DEVICE;

}
