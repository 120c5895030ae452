/*
 * Turns the routing manager's callback-based next-hop routing into a blocking remote service call.
 * routeDestination gives the delegate a listener that completes a future with either the results
 * or the failure. It then waits on that future and returns the results, or logs the problem and
 * returns null on failure or interruption.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.concurrent.FutureAsyncCallback;
import com.melritix.lanet.commons.core.routing.RoutingManager;
import com.melritix.lanet.commons.core.routing.events.NextHopResultsListener;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopResults;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopRoutingSettings;
import com.melritix.lanet.commons.remote.service.RoutingManagerService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPRoutingManager implements RoutingManagerService {

    private static final Logger LOGGER = LogManager.getLogger();

    private final RoutingManager delegate;

    public SSPRoutingManager(RoutingManager delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("routingManager is null");
        }

        this.delegate = delegate;
    }

    public NextHopResults routeDestination(NextHopRoutingSettings settings) {
        FutureAsyncCallback<NextHopResults> nextHopResults = new FutureAsyncCallback<>();

        delegate.routeDestination(settings, new NextHopResultsListener() {
            @Override
            public void nextHopComplete(NextHopResults results) {
                nextHopResults.onSuccess(results);
            }

            @Override
            public void nextHopFailed(Throwable throwable) {
                nextHopResults.onFailure(throwable);
            }
        });

        try {
            // Blocks the calling thread until one of the two callbacks completes the future.
            return nextHopResults.get();
        } catch (Exception ex) {
            if (ex instanceof InterruptedException) {
                // Restoring the interrupt flag lets callers see the interruption even though null
                // is returned.
                Thread.currentThread().interrupt();
            }
            LOGGER.error("", ex);
        }

        return null;
    }
}
