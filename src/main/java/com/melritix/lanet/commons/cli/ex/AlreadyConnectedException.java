package com.melritix.lanet.commons.cli.ex;

/**
 * Thrown when connect is called on a CLI connection that is already open.
 */
public class AlreadyConnectedException extends CliException {

    public AlreadyConnectedException() {
        super("already connected");
    }
}
