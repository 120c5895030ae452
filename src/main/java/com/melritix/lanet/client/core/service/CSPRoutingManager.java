/*
 * Implements RoutingManager by sending next-hop routing requests to a remote
 * RoutingManagerServiceAsync. It turns that service's async callback into the listener interface:
 * a success goes to nextHopComplete and a failure goes to nextHopFailed.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.core.routing.RoutingManager;
import com.melritix.lanet.commons.core.routing.events.NextHopResultsListener;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopResults;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopRoutingSettings;
import com.melritix.lanet.commons.remote.service.RoutingManagerServiceAsync;

public class CSPRoutingManager implements RoutingManager {

  private final RoutingManagerServiceAsync serviceAsync;

  public CSPRoutingManager(RoutingManagerServiceAsync serviceAsync) {
    // Rejects a null service when the object is built, so routeDestination does not need to check
    // it.
    if (serviceAsync == null) {
      throw new IllegalArgumentException("serviceAsync is null");
    }
    this.serviceAsync = serviceAsync;
  }

  @Override
  public void routeDestination(NextHopRoutingSettings settings, final NextHopResultsListener listener) {
    // Returns before the route is known; the listener hears back only through this service
    // callback.
    serviceAsync.routeDestination(settings, new AsyncCallback<NextHopResults>() {
      @Override
      public void onSuccess(NextHopResults result) {
        listener.nextHopComplete(result);
      }

      @Override
      public void onFailure(Throwable throwable) {
        listener.nextHopFailed(throwable);
      }
    });
  }
}
