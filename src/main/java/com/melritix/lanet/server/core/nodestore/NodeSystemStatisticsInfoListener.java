/*
 * A callback contract through which node statistics, keyed by NodeId, reach listeners. Stats and
 * RTT updates arrive apart from specification state. Database size growth comes as a TreeMap, so
 * its entries are ordered by their Long key.
 */
package com.melritix.lanet.server.core.nodestore;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.state.SystemSpecificationsInfoStateDto;

import java.util.TreeMap;

public interface NodeSystemStatisticsInfoListener {

    void stateUpdated(NodeId nodeId, NodeStats nodeStat);
    void updateNodeStatsWithNodeToServerRTT(NodeId nodeId, NodeStats nodeStat);
    void updateNodeStatsWithServerToNodeRTT(NodeId nodeId, NodeStats nodeStats);

    void stateFired(NodeId nodeId, SystemSpecificationsInfoStateDto newState, long rttHistorySize, NodeStats... nodeServiceStatistics);

    void stateNodeSpecificationUpdated(NodeId nodeId, SystemSpecificationsInfoStateDto newState);

    void stateDatabasesSizeAndGrowthStatsFired(NodeId nodeId, long timestamp, TreeMap<Long,DatabaseSizeGrowthStats> databaseSizeGrowthStats);

}
