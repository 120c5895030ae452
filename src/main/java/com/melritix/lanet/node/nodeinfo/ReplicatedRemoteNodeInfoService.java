/*
 * Adds a setter that replaces the whole remote node info state.
 */
package com.melritix.lanet.node.nodeinfo;

public interface ReplicatedRemoteNodeInfoService extends RemoteNodeInfoService {
    void setState(RemoteNodeInfoServiceState state);
}
