/*
 * Callback form of DeviceCacheManager: refresh one device or a set of DeviceSerial values, and add
 * or remove a DeviceRefreshRequestListener, each call ending in an AsyncCallback<Void>.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Set;

public interface DeviceCacheManagerAsync
{
    void refreshDevices(Set<DeviceSerial> deviceSerials, AsyncCallback<Void> result);

    void refreshDevice(DeviceSerial deviceSerial, AsyncCallback<Void> result);

    void addListener(DeviceRefreshRequestListener deviceCacheRequestListener, AsyncCallback<Void> result);

    void removeListener(DeviceRefreshRequestListener deviceCacheRequestListener, AsyncCallback<Void> result);
}
