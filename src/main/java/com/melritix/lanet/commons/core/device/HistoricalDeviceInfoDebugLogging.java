/*
 * Holds a log prefix and ten boolean switches for debug output. Two are on, cache update results
 * and persistence detail, and the other eight are off.
 */
package com.melritix.lanet.commons.core.device;

/**
 * Key to turn on and off output debugging to the log file.
 * 
 */
public class HistoricalDeviceInfoDebugLogging {

	private HistoricalDeviceInfoDebugLogging() {	
	}

  public static final String LOGGING_ID = "***Historical Device Info*** ";
  
  public static final boolean SHOW_FLOW_STORE_CARRYOVER_PERFORMANCE_STATS = false;

  public static final boolean SHOW_FLOW_STORE_PERFORMANCE_STATS = false;

  public static final boolean SHOW_SERVER_CACHE_POPULATION = false;

  public static final boolean SHOW_METHOD_AND_EVENT_INVOCATIONS = false;

  /**
   * Unlike the other switches, this one and the next are on, so their output appears without
   * changing the code.
   */
  public static final boolean SHOW_CACHE_UPDATE_RESULTS = true;

  public static final boolean SHOW_PERSISTENCE_DETAIL = true;

  public static final boolean SHOW_PERSISTENCE_VALIDATION_ERRORS = false;

  public static final boolean SHOW_ACTOR_INVOCATIONS = false;

  public static final boolean SHOW_BUNDLE_ACTIVATOR_STATES = false;

  public static final boolean SHOW_EXTERNAL_SERVICE_UPDATE_EVENTS = false;
  
  

}
