/*
 * Holds one node's answer to the first timeseries aggregation step. It records the node id, the
 * process id and the aggregator result, plus a running total of interval data and a list of top
 * entries, each keyed by an integer, and metadata. The constructor copies the two maps' outer
 * entries into its own HashMaps with putAll and stores the other four arguments as passed.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalData;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyAggregatorResult;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.node.NodeId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class NodeFlowFlexKeyTimeseriesAggregatorResult implements NodeResult {
    private final NodeId nodeId;
    private final UUID processId;
    private final FlexKeyAggregatorResult result;
    /**
     * putAll copies only the outer Integer entries. The inner maps from FlexDataEntry to
     * FlexIntervalData stay the caller's objects.
     */
    private final Map<Integer, Map<FlexDataEntry, FlexIntervalData>> runningTotal = new HashMap<>();
    private final Map<Integer, List<FlexDataEntry>> topNTotalData = new HashMap<>();
    private final FlexMetadata metadata;;

    public NodeFlowFlexKeyTimeseriesAggregatorResult(NodeId nodeId,
                                                     UUID processId,
                                                     FlexKeyAggregatorResult result,
                                                     Map<Integer, Map<FlexDataEntry, FlexIntervalData>> runningTotal,
                                                     Map<Integer, List<FlexDataEntry>> topNTotalData, FlexMetadata metadata) {
        this.nodeId = nodeId;
        this.processId = processId;
        this.result = result;
        // There is no checkNull here. A null runningTotal or topNTotalData makes putAll throw
        // NullPointerException, while a null nodeId, processId, result or metadata is simply
        // stored.
        this.runningTotal.putAll(runningTotal);
        this.topNTotalData.putAll(topNTotalData);
        this.metadata = metadata;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public UUID getProcessId() {
        return processId;
    }

    public FlexKeyAggregatorResult getResult() {
        return result;
    }

    /**
     * Returns the object's own HashMap rather than a copy, so a caller that changes the returned
     * map changes this result.
     */
    public Map<Integer, Map<FlexDataEntry, FlexIntervalData>> getRunningTotal() {
        return runningTotal;
    }

    public Map<Integer, List<FlexDataEntry>> getTopNTotalData() {
        return topNTotalData;
    }

    public FlexMetadata getMetadata() {
        return metadata;
    }
}
