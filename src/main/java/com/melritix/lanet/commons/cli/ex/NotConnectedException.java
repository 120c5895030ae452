package com.melritix.lanet.commons.cli.ex;

import java.io.IOException;

/**
 * Thrown when a command is sent or the connection is closed while no CLI connection is open. Like
 * {@link IOTimeoutException} it is an I/O failure, so callers handling IOException handle it too.
 */
public class NotConnectedException extends IOException {

    public NotConnectedException() {
        super("not connected");
    }
}
