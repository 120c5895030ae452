/*
 * Holds a log-prefix string and three debug switches, all off, as constants in a class that cannot
 * be instantiated.
 */
package com.melritix.lanet.commons.core.device;

public class DeviceCacheManagerDebugLogging {

	private DeviceCacheManagerDebugLogging() {	
	}
	
	public static final String DEVICE_CACHE_MANAGER_LOGGING_ID = "***DeviceCacheManager*** ";
	
	public static final boolean SHOW_BUNDLE_ACTIVATOR_STATES = false;
	public static final boolean SHOW_ACTOR_INVOCATIONS = false;
	public static final boolean SHOW_SERVICE_METHOD_INVOCATIONS = false;

}
