/*
 * Shared constants: a prefix for server-to-node settings debug log messages and two flags for
 * showing actor and service invocations.
 */
package com.melritix.lanet.server.core.settings;

public class ServerToNodeSettingsDebugLogging {

    public static final String SERVER_TO_NODE_SETTINGS_DEBUG_LOGGING_ID = "***ServerToNodeSettings*** ";
    public static final boolean SHOW_ACTOR_INVOCATIONS = true;
    public static final boolean SHOW_SERVICE_INVOCATIONS = true;

}
