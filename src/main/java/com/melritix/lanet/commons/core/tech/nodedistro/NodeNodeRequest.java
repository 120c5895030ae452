/*
 * Node request that also names the node IDs it targets.
 */
package com.melritix.lanet.commons.core.tech.nodedistro;

import com.melritix.lanet.commons.node.NodeId;

import java.util.List;

public interface NodeNodeRequest extends NodeRequest {
    public List<NodeId> getNodeIds();
}
