/*
 * Gives read access to the current device refresh settings and lets callers register or remove
 * listeners for changes to them.
 */
package com.melritix.lanet.server.core.devicerefresh;

public interface DeviceRefreshService {
    DeviceRefreshSettings getDeviceRefreshSettings();

    void addListener(DeviceRefreshSettingsChangeListener listener);

    void removeListener(DeviceRefreshSettingsChangeListener listener);
}
