/*
 * Callback that receives a NodeStatusEvent for node status changes.
 */
package com.melritix.lanet.server.core.node.services;

@FunctionalInterface
public interface NodeStatusChangeListener {

    void nodeStatusChanged(NodeStatusEvent nodeStatusEvent);

}
