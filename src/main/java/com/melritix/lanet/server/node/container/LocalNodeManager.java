/*
 * Controls nodes run inside this server: callers request starts and stops per node id, switch all
 * nodes on or off, and subscribe to state changes.
 */
package com.melritix.lanet.server.node.container;

import com.melritix.lanet.commons.node.NodeId;

public interface LocalNodeManager {

    void addLocalNodeListener(LocalNodeListener listener);

    void removeLocalNodeListener(LocalNodeListener listener);

    void setEnabled(boolean newEnabled);

    void startNode(NodeId nodeId, String nodeName);

    void stopNode(NodeId nodeId);

}
