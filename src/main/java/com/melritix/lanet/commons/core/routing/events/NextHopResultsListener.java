package com.melritix.lanet.commons.core.routing.events;

import com.melritix.lanet.commons.core.routing.nexthop.NextHopResults;

/**
 * Listener for the result of an asynchronous next hop computation.
 */
public interface NextHopResultsListener {

    /**
     * Called when the result of the next hop computation is available.
     * @param results the results
     */
    void nextHopComplete(NextHopResults results);

    /**
     * Called when an error occurred during the next hop computation.
     * @param t the {@link Throwable}
     */
    void nextHopFailed(Throwable t);
}
