/*
 * Receives the device serials to refresh as a Collection, not the Set that DeviceCacheManager
 * takes.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Collection;

public interface DeviceRefreshRequestListener
{
    void refreshDevices(Collection<DeviceSerial> deviceSerials);
}
