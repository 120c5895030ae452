/*
 * Combines node manager operations with out-of-band replication of NodeManagerState snapshots and
 * NodeManagerEvent updates.
 */
package com.melritix.lanet.server.node;

import com.melritix.lanet.commons.core.replication.OobReplicable;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;

public interface OobReplicableNodeManager extends NodeManager, OobReplicable<NodeManagerState, NodeManagerEvent> {

}
