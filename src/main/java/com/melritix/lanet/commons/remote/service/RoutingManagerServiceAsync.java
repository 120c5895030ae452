/*
 * Callback counterpart of RoutingManagerService. routeDestination takes the same
 * NextHopRoutingSettings but returns nothing, and the NextHopResults arrive through the
 * AsyncCallback instead.
 */
package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopResults;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopRoutingSettings;

public interface RoutingManagerServiceAsync {

    void routeDestination(NextHopRoutingSettings nextHopRoutingSettings, AsyncCallback<NextHopResults> callback);
}
