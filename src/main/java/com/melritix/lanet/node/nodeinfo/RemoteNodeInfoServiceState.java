/*
 * Immutable, serializable value holding one server hostname, which may be null. Equality and hash
 * code compare only that hostname and handle null, so two states with null hostnames are equal.
 * ReplicatedRemoteNodeInfoServiceImpl relies on this equality to skip unchanged updates.
 */
package com.melritix.lanet.node.nodeinfo;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoteNodeInfoServiceState implements Serializable {
    private final String serverHostname;

    public RemoteNodeInfoServiceState(String serverHostname) {
        this.serverHostname = serverHostname;
    }

    public String getServerHostname() {
        return serverHostname;
    }

    @Override
    public String toString() {
        return "RemoteNodeInfoServiceState[" +
                "serverHostname=" + serverHostname +
                ']';
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects a null argument.
        if (!(o instanceof RemoteNodeInfoServiceState)) {
            return false;
        }

        RemoteNodeInfoServiceState rniss = (RemoteNodeInfoServiceState) o;
        return Objects.equals(serverHostname, rniss.serverHostname);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(serverHostname);
    }
}
