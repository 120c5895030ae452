/*
 * Maps NextHopRoutingSettings to NextHopResults through routeDestination, returning the result
 * directly rather than through a callback.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.lanet.commons.core.routing.nexthop.NextHopResults;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopRoutingSettings;

public interface RoutingManagerService {

    NextHopResults routeDestination(NextHopRoutingSettings nextHopRoutingSettings);
}
