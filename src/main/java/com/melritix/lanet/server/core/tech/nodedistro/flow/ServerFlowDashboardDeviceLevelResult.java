/*
 * Holds one dashboard result per exporter, each a map from FlexDataEntry to FlexIntervalData,
 * together with the set of nodes that share it and the query time bounds. The constructor seeds
 * the node set with one node and copies the outer map. addNodeId then grows that set, and contains
 * tests membership. The object is mutable, and its getters return the live internal set and map.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.node.NodeId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServerFlowDashboardDeviceLevelResult {

    /**
     * A HashSet, so adding a node that is already present leaves the set unchanged.
     */
    private final Set<NodeId>										nodeIds			= new HashSet<NodeId>( );
    private final Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>>	deviceLevelResult	= new HashMap<ExporterId, Map<FlexDataEntry, FlexIntervalData>>( );
    private final long												dataStartTime;
    private final long												dataEndTime;
    private final long												normalizedFullQueryStartTime;
    private final long												normalizedFullQueryEndTime;

    public ServerFlowDashboardDeviceLevelResult( final NodeId nodeId,
										final Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> deviceLevelResult,
										final long dataStartTime, final long dataEndTime,
										final long normalizedFullQueryStartTime, final long normalizedFullQueryEndTime ) {
	this.nodeIds.add( nodeId );
	// putAll copies only the outer entries, so the per-exporter inner maps stay the caller's own
	// objects, shared with this result. A null map throws NullPointerException.
	this.deviceLevelResult.putAll( deviceLevelResult );
	this.dataStartTime = dataStartTime;
	this.dataEndTime = dataEndTime;
	this.normalizedFullQueryStartTime = normalizedFullQueryStartTime;
	this.normalizedFullQueryEndTime = normalizedFullQueryEndTime;
    }

    public boolean contains( final NodeId nodeId ) {
	return this.nodeIds.contains( nodeId );
    }

    public void addNodeId( final NodeId nodeId ) {
	this.nodeIds.add( nodeId );
    }

    public Set<NodeId> getNodeIds( ) {
	// This is the internal set itself, so changes made by a caller alter this result.
	return this.nodeIds;
    }

    public Map<ExporterId, Map<FlexDataEntry, FlexIntervalData>> getDeviceLevelResult( ) {
	// This is the internal map itself, not a copy.
	return this.deviceLevelResult;
    }

    public long getNormalizedFullQueryStartTime( ) {
	return this.normalizedFullQueryStartTime;
    }

    public long getNormalizedFullQueryEndTime( ) {
	return this.normalizedFullQueryEndTime;
    }
}
