package com.melritix.lanet.commons.core.routing;

import com.melritix.lanet.commons.core.routing.events.NextHopResultsListener;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopRoutingSettings;

/**
 * An interface representing the routing engine.
 */
public interface RoutingManager {

    /**
     * Routes a destination IP Address based on the given forwarding tables and other network
     * information.
     *
     * @param settings        the settings containing the forwarding tables and other supporting
     *                        information
     * @param resultsListener listener to which results and errors will be delivered
     */
    void routeDestination(NextHopRoutingSettings settings, NextHopResultsListener resultsListener);
}
