package com.melritix.lanet.node.configmanager;

/**
 * Defines a listener of NodeConfigManager events.
 */
public interface NodeConfigManagerStateReceivedListener {

    /**
     * Invoked when a state is received.
     */
    void stateReceived();
}
