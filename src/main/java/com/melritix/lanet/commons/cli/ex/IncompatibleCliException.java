/*
 * CliException subtype with only a message and an optional cause; callers tell it apart by type
 * alone.
 */
package com.melritix.lanet.commons.cli.ex;

public class IncompatibleCliException extends CliException {
    public IncompatibleCliException(String msg) {
        super(msg);
    }

    public IncompatibleCliException(String msg, Throwable t) {
        super(msg, t);
    }
}
