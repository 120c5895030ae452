/*
 * Holds one node-level dashboard result, a map from FlexDataEntry to FlexIntervalData, together
 * with the set of nodes that share it and the normalized query time bounds. The constructor seeds
 * the node set with one node and copies the given entries. addNodeId grows that set later, and the
 * getters return the live set and map.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.node.NodeId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServerFlowDashboardNodeLevelResult {

    private final Set<NodeId>	nodeIds	= new HashSet<NodeId>( );
    /**
     * A HashMap, so keys rely on the equals and hashCode of FlexDataEntry.
     */
    private final Map<FlexDataEntry, FlexIntervalData>	nodeLevelResult	= new HashMap<FlexDataEntry, FlexIntervalData>( );
    private final long									normalizedFullQueryStartTime;
    private final long									normalizedFullQueryEndTime;

    public ServerFlowDashboardNodeLevelResult( final NodeId nodeId, final Map<FlexDataEntry, FlexIntervalData> nodeLevelResult,
									final long normalizedFullQueryStartTime, final long normalizedFullQueryEndTime ) {
	this.nodeIds.add( nodeId );
	// Copies the entries, but the FlexIntervalData values are the same objects the caller holds. A
	// null map throws NullPointerException.
	this.nodeLevelResult.putAll( nodeLevelResult );
	this.normalizedFullQueryStartTime = normalizedFullQueryStartTime;
	this.normalizedFullQueryEndTime = normalizedFullQueryEndTime;
    }

    public boolean contains( final NodeId nodeId ) {
	return this.nodeIds.contains( nodeId );
    }

    public void addNodeId( final NodeId nodeId ) {
	// Adding a node that is already in the set changes nothing.
	this.nodeIds.add( nodeId );
    }

    public Set<NodeId> getNodeIds( ) {
	return this.nodeIds;
    }

    public Map<FlexDataEntry, FlexIntervalData> getNodeLevelResult( ) {
	return this.nodeLevelResult;
    }

    public long getNormalizedFullQueryStartTime( ) {
	return this.normalizedFullQueryStartTime;
    }

    public long getNormalizedFullQueryEndTime( ) {
	return this.normalizedFullQueryEndTime;
    }
}
