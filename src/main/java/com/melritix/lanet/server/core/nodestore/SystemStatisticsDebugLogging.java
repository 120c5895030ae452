package com.melritix.lanet.server.core.nodestore;

/**
 * Compile-time switches for the statistics service's debug logging. LOGGING_ID prefixes its
 * messages.
 */
public class SystemStatisticsDebugLogging {
    //Logging Identifier
    public static final String LOGGING_ID = "***SystemStatisticsInfoService*** ";
    //Show method and event invocations
    public static final boolean SHOW_METHOD_AND_EVENT_INVOCATIONS = false;
    //Show actor invocations
    public static final boolean SHOW_ACTOR_INVOCATIONS = true;
    //Show the activator states
    public static final boolean SHOW_BUNDLE_ACTIVATOR_STATES = false;
}
