package com.melritix.lanet.server.node;

import com.melritix.lanet.commons.node.NodeInfo;

/**
 * Watches node connections and notifies listeners; close() detaches it from its source.
 */
public interface ServerNodeConnectionWatcher {
    interface NodeConnectionChangedListener {
        /**
         * Called when a node's connection state changes.  A connection to a node can either be lost or made when the
         * node's state changes.
         */
        void nodeConnectionChanged(NodeInfo nodeInfo);
    }

    void addListener(NodeConnectionChangedListener listener);
    void removeListener(NodeConnectionChangedListener listener);
    void close();
}
