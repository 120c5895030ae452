/*
 * CliException that records three CliModes values alongside the message: the start mode, the
 * expected mode and the actual mode. Both constructors set all three fields, and the getters
 * return them unchanged, so a handler can report or react to the mismatch between expected and
 * actual.
 */
package com.melritix.lanet.commons.cli.ex;

import com.melritix.lanet.commons.core.cli.devicecli.CliModes;

public class UnexpectedModeException extends CliException {
    /**
     * Assigned once in each constructor; none of the three modes is checked for null.
     */
    private final CliModes startMode;
    private final CliModes expectedMode;
    private final CliModes actualMode;

    public UnexpectedModeException(CliModes startMode, CliModes expectedMode, CliModes actualMode, String msg) {
        super(msg);

        this.startMode = startMode;
        this.expectedMode = expectedMode;
        this.actualMode = actualMode;
    }

    public UnexpectedModeException(CliModes startMode, CliModes expectedMode, CliModes actualMode, String msg, Throwable t) {
        super(msg, t);

        this.startMode = startMode;
        this.expectedMode = expectedMode;
        this.actualMode = actualMode;
    }

    public CliModes getStartMode() {
        return startMode;
    }

    public CliModes getExpectedMode() {
        return expectedMode;
    }

    public CliModes getActualMode() {
        return actualMode;
    }
}
