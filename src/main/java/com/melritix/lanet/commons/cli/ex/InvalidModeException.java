/*
 * CliException subtype that adds nothing beyond a message and an optional cause; handlers
 * distinguish it only by type.
 */
package com.melritix.lanet.commons.cli.ex;

public class InvalidModeException extends CliException {
    public InvalidModeException(String msg) {
        super(msg);
    }

    public InvalidModeException(String msg, Throwable t) {
        super(msg, t);
    }
}
