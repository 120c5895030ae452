/*
 * Serializable holder that maps string keys to route-map statistics. The constructor rejects a
 * null map with IllegalArgumentException but keeps a non-null one by reference, so the getter
 * returns it unchanged.
 */
package com.melritix.lanet.commons.remote.dto.routing.routemap;

import java.io.Serializable;
import java.util.Map;

public class RouteMapResults implements Serializable {

    private final Map<String, RouteMapStatistics> routeMapResults;

    public RouteMapResults(final Map<String, RouteMapStatistics> routeMapResults) {
        if (routeMapResults == null) {
            throw new IllegalArgumentException("routeMapResults is null");
        }
        this.routeMapResults = routeMapResults;
    }

    public Map<String, RouteMapStatistics> getRouteMapResults() {
        return routeMapResults;
    }
}
