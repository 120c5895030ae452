/*
 * Abstract checked base for the CLI errors here, holding only a message and an optional cause.
 */
package com.melritix.lanet.commons.cli.ex;

public abstract class CliException extends Exception {
    public CliException(String msg) {
        super(msg);
    }

    public CliException(String msg, Throwable t) {
        super(msg, t);
    }
}
