/*
 * Gives the blacklist flag and resolved name for a routing neighbor endpoint.
 */
package com.melritix.lanet.client.ui.topology.data;

public interface RoutingNeighborIpEndPointData {

	boolean isBlacklisted();

	String getResolvedName();
}
