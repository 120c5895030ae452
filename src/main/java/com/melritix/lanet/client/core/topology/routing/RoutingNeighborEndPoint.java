package com.melritix.lanet.client.core.topology.routing;

import com.melritix.commons.util.Labeled;

/**
 * The endpoint of a routing neighboring adjacency.
 */
public interface RoutingNeighborEndPoint extends Labeled {
}
