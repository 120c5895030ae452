/*
 * Enumerates the kinds of edge; the display name, such as SD-WAN for SDWAN, is what TopologyEdge
 * hashes into its id.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.util.ValidationUtils;

public enum TopologyEdgeType {

    L3("L3"),
    L2("L2"),
    FLOW("Flow"),
    SDWAN("SD-WAN");


    private final String displayName;

    TopologyEdgeType(String displayName) {
        ValidationUtils.checkEmptyString(displayName);

        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

}
