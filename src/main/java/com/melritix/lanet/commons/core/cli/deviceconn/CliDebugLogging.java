package com.melritix.lanet.commons.core.cli.deviceconn;

/**
 * Stores some constants related to debug logging of CLI connections.
 *
 */
public class CliDebugLogging {
    /**
     * When set to true, a device connection warns about each command it sends while no CLI logger
     * is attached, i.e. a command that no CLI log records.
     */
    public static final boolean WARN_ON_CLI_COMMANDS_NOT_LOGGED = false;

    /**
     * The class holds only constants, and the private constructor keeps it from being
     * instantiated.
     */
    private CliDebugLogging() {
    }
}
