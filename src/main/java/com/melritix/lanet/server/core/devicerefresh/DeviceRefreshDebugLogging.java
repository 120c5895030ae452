/*
 * Holds a fixed log prefix for device refresh debug output and a boolean switch set to false.
 */
package com.melritix.lanet.server.core.devicerefresh;

public class DeviceRefreshDebugLogging {

    public static final String DEVICE_REFRESH_DEBUG_LOGGING_ID = "***DeviceRefresh*** ";

    public static final boolean SHOW_ACTOR_INVOCATIONS = false;
}
