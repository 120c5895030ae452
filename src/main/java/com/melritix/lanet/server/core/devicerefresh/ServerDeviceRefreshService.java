package com.melritix.lanet.server.core.devicerefresh;

/**
 * Extension of the default device refresh service that also allows the settings to be set
 * (see {@link #setDeviceRefreshSettings(DeviceRefreshSettings)}).
 */
public interface ServerDeviceRefreshService extends DeviceRefreshService, DeviceRefreshSetter {}
