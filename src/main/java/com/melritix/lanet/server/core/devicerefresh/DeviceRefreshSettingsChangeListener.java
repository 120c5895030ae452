/*
 * Receives both the previous and the new device refresh settings.
 */
package com.melritix.lanet.server.core.devicerefresh;

public interface DeviceRefreshSettingsChangeListener {
    void settingsChanged(DeviceRefreshSettings oldSettings, DeviceRefreshSettings newSettings);
}
