/*
 * Callback that receives a LocalNodeEvent each time a local node's state changes.
 */
package com.melritix.lanet.server.node.container;

public interface LocalNodeListener {
    void localNodeEvent(LocalNodeEvent localNodeEvent);
}
