package com.melritix.lanet.commons.core.cli.deviceconn;

/**
 * Receives the text a CLI connection sends to and receives from a device.
 */
public interface CliLogger {

    /**
     * Called with each command or text sent to the device. monitorOnly tells whether the
     * connection logged in with the monitor-only credentials.
     */
    void logSend(String message, boolean monitorOnly);

    /**
     * Called with text received from the device.
     */
    void logReceive(String message);
}
