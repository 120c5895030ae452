/*
 * Four-level health status for a routing neighbor. Each constant carries a display name that
 * toString returns and getEnumForDisplayName maps back to the constant.
 */
package com.melritix.lanet.commons.remote.dto.routing;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum RoutingNeighborStatus {

    GOOD("Good"),
    WARNING("Warning"),
    CRITICAL("Critical"),
    ERROR("Error");

    private static final Logger LOGGER = LogManager.getLogger();

    private final String displayName;

    RoutingNeighborStatus(final String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() { return displayName; }

    /**
     * Linear scan over values() using case-sensitive equals, so "good" matches nothing. A null or
     * unknown name is logged and then raises IllegalArgumentException.
     */
    public static RoutingNeighborStatus getEnumForDisplayName(final String displayName) {
        for(final RoutingNeighborStatus s : RoutingNeighborStatus.values()) {
            if(s.getDisplayName().equals(displayName)) {
                return s;
            }
        }
        LOGGER.info("Unknown RoutingNeighborStatus with displayName= " + displayName);
        throw new IllegalArgumentException("No GenericNetworkObjectType with name " + displayName);
    }


    @Override
    public String toString() {
        return displayName;
    }

}
