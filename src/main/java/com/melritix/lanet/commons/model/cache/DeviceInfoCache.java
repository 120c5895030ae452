/*
 * Asynchronous cache from device serial to device info, with registration and removal of listeners
 * that take lists of device info cache events.
 */
package com.melritix.lanet.commons.model.cache;

import com.melritix.commons.util.AsyncCache;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

public interface DeviceInfoCache extends AsyncCache<DeviceSerial, DeviceInfo> {

    void addDeviceInfoCacheListener(DeviceInfoCacheListener l);

    void removeDeviceInfoCacheListener(DeviceInfoCacheListener l);


}
