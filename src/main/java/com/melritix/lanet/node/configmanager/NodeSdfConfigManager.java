package com.melritix.lanet.node.configmanager;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;

/**
 * Defines extensions to the SdfConfigManager for the node-specific implementation.
 */
public interface NodeSdfConfigManager extends SdfConfigManager {

    /**
     * The listener's stateReceived is invoked when a state is received.
     */
    void addNodeConfigManagerStateReceivedListener(NodeConfigManagerStateReceivedListener listener);

    void removeNodeConfigManagerStateReceivedListener(NodeConfigManagerStateReceivedListener listener);
}
