/*
 * Constants for discovery-settings debug logging: a prefix string for log lines, and two switches,
 * both set to true.
 */
package com.melritix.lanet.server.core.settings;

public class DeviceDiscoverySettingsDebugLogging {

	public static final String DEVICE_DISCOVERY_SETTINGS_DEBUG_LOGGING_ID = "***NetFerretDeviceDiscoverySettings*** ";
	public static final boolean SHOW_ACTOR_INVOCATIONS = true;
	public static final boolean SHOW_SERVICE_INVOCATIONS = true;
}
