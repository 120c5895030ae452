/*
 * Receives multi-vendor device cache events delivered together as one list.
 */
package com.melritix.lanet.commons.model.cache;

import java.util.List;

public interface MultiVendorDeviceCacheListener {

    void multivendorDeviceCacheEvents(List<MultiVendorDeviceCacheEvent> events);

}
