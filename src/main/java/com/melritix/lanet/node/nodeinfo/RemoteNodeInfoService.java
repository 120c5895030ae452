/*
 * Read access to the server hostname, plus registration of listeners told when it changes.
 */
package com.melritix.lanet.node.nodeinfo;

public interface RemoteNodeInfoService {
    void addRemoteNodeInfoListener(RemoteNodeInfoListener listener);

    void removeRemoteNodeInfoListener(RemoteNodeInfoListener listener);

    String getServerHostname();
}
