package com.melritix.lanet.commons.cli.ex;

/**
 * Thrown when a command is sent or the connection is closed while no CLI connection is open.
 */
public class NotConnectedException extends CliException {

    public NotConnectedException() {
        super("not connected");
    }
}
