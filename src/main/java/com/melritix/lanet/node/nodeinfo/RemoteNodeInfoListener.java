/*
 * Callback given the new server hostname, which may be null, on change.
 */
package com.melritix.lanet.node.nodeinfo;

public interface RemoteNodeInfoListener {
    void serverHostnameChanged(String serverHostname);
}
