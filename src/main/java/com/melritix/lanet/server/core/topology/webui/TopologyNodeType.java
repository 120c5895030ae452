/*
 * Enumerates the node kinds a topology can contain, each paired with a display name; these names
 * are camel case, unlike the lowercase names of the edge directions.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.util.ValidationUtils;

public enum TopologyNodeType {
    SUBNET("Subnet"),
    L2_CLOUD("L2Cloud"),
    DEVICE("Device"),
    SITE("Site"),
    OTHER_SITES("OtherSites"),
    UNKNOWN_CHILD_SITE("UnknownChildSite"),
    INTERNET_CHILD_SITE("InternetChildSite"),
    SERVICE_PROVIDER("ServiceProvider"),
    APPLICATION_PERFORMANCE("ApplicationPerformance");

    private final String displayName;

    TopologyNodeType(String displayName) {
        ValidationUtils.checkEmptyString(displayName);

        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

}
