package com.melritix.lanet.server.core.devicerefresh;

/**
 * Updates the device refresh settings.
 */
public interface DeviceRefreshSetter {

    /**
     * ServerDeviceRefreshServiceImpl rejects null and ignores settings equal to the current ones.
     */
    void setDeviceRefreshSettings(DeviceRefreshSettings deviceRefreshSettings);
}
