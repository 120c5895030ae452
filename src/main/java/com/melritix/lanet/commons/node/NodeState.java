/*
 * Lifecycle states of a node, each with two labels: one used when the node is local and connection
 * wording used when it is remote.
 */
package com.melritix.lanet.commons.node;

public enum NodeState {
    STARTING("Starting", "Connecting"),
    STARTED("Started", "Connected"),
    STOPPING("Stopping", "Disconnecting"),
    STOPPED("Stopped", "Disconnected"),
    FAILED("Failed", "Failed"),
    ;

    private final String localDisplayName;
    private final String remoteDisplayName;

    NodeState(String localDisplayName, String remoteDisplayname) {
        this.localDisplayName = localDisplayName;
        this.remoteDisplayName = remoteDisplayname;
    }

    /**
     * true picks the local label: STOPPED reads "Stopped" locally and "Disconnected" remotely.
     */
    public String getDisplayName(boolean local) {
        return local ? localDisplayName : remoteDisplayName;
    }
}
