/*
 * Gives the collapsed group at each end of a link; InterDeviceTrunkLink leaves this null for an
 * end that is not grouped.
 */
package com.melritix.lanet.client.core.topology.graph.link;

import com.melritix.lanet.client.core.topology.vertex.CollapsedTopologyGroup;

public interface GroupAggregatedEndPointLink
{
	public CollapsedTopologyGroup getEndPoint1Group();

	public CollapsedTopologyGroup getEndPoint2Group();
}
