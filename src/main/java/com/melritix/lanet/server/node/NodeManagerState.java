/*
 * Immutable snapshot of the node list that is exchanged as replicable state for the node manager.
 * The constructor rejects null and converts the given list with CollectionUtils.toImmutableList.
 */
package com.melritix.lanet.server.node;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.node.NodeInfo;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class NodeManagerState implements Serializable {
    private final ImmutableList<NodeInfo> nodeInfos;

    public NodeManagerState(List<NodeInfo> nodeInfos) {
        if (nodeInfos == null) {
            throw new IllegalArgumentException("nodeInfos is null");
        }
        // Holding the list as an ImmutableList lets the getter return the field directly without
        // further copying.
        this.nodeInfos = CollectionUtils.toImmutableList(nodeInfos);
    }

    public List<NodeInfo> getNodeInfos() {
        return nodeInfos;
    }
}
