package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Set;

/**
 * refreshDevices takes a Set, so duplicate serials collapse before the call. refreshDevice is the
 * single-device form.
 */
public interface DeviceCacheManager
{
    /**
     * Forces manager to get fresh data for these devices only.
     *
     * @param deviceSerials
     */
    void refreshDevices(Set<DeviceSerial> deviceSerials);

    /**
     * Forces manager to get fresh data for this device only.
     *
     * @param deviceSerial
     */
    void refreshDevice(DeviceSerial deviceSerial);

    /**
     * Listeners receive refresh requests as a DeviceRefreshRequestListener.
     */
    void addListener(DeviceRefreshRequestListener deviceCacheRequestListener);

    void removeListener(DeviceRefreshRequestListener deviceCacheRequestListener);
}
