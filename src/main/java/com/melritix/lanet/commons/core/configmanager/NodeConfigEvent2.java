/*
 * Extends NodeConfigEvent with a NodeConfig payload; the source and node identifier go to the
 * superclass, and the config is stored as given and returned by getConfig.
 */
package com.melritix.lanet.commons.core.configmanager;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.configmanager.NodeConfig;

public class NodeConfigEvent2 extends NodeConfigEvent {
    private final NodeConfig config;

    public NodeConfigEvent2(Object source, NodeId nodeId, NodeConfig config) {
        super(source, nodeId);
        this.config = config;
    }

    public NodeConfig getConfig() {
        return config;
    }
}
