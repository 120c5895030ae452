/*
 * Asynchronous cache from device serial to a pair of device info and server router node, with
 * registration and removal of listeners that take lists of multi-vendor device cache events.
 */
package com.melritix.lanet.commons.model.cache;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.AsyncCache;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;

public interface MultiVendorDeviceCache extends AsyncCache<DeviceSerial, ImmutablePair<DeviceInfo, ServerRouterNode>> {

    void addMultiVendorDeviceCacheListener(MultiVendorDeviceCacheListener l);

    void removeMultiVendorDeviceCacheListener(MultiVendorDeviceCacheListener l);


}
