/*
 * Holds one SlaveProcessController, set at construction and never replaced, so it can be passed
 * around and fetched later.
 */
package com.melritix.lanet.common.main.controller;

public class SlaveProcessControllerContainer {
    private final SlaveProcessController slaveProcessController;

    public SlaveProcessControllerContainer(SlaveProcessController slaveProcessController) {
        this.slaveProcessController = slaveProcessController;
    }

    public SlaveProcessController getSlaveProcessController() {
        return slaveProcessController;
    }
}
