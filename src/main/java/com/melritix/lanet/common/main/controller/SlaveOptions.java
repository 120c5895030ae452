/*
 * Immutable holder for the control port that extractSlaveOptions parses from -ProcessControlPort.
 */
package com.melritix.lanet.common.main.controller;

public final class SlaveOptions {
    private final int controlPort;

    public SlaveOptions(int controlPort) {
        this.controlPort = controlPort;
    }

    public int getControlPort() {
        return controlPort;
    }
}
