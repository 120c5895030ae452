/*
 * Lists the direction values an edge can carry, both ways, one way or none, each with a lowercase
 * display name.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.util.ValidationUtils;

public enum TopologyEdgeDirection {

    BIDIRECTIONAL("bidirectional"),
    UNIDIRECTIONAL("unidirectional"),
    NONE("none");

    private final String displayName;

    TopologyEdgeDirection(String displayName) {
        ValidationUtils.checkEmptyString(displayName);

        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

}
