/*
 * Runs as a Quartz job and reports the state of the flow collector's buffers. It reads
 * packet-queue drop and receive figures and the per-node overflow stats from the buffer status
 * manager. Any cluster node missing from those stats is added as DOWN with a count of zero.
 * Everything is then wrapped into a single status result.
 */
package com.melritix.lanet.server.core.tech.netflow.job.device;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferStatus;
import com.melritix.lanet.commons.core.netflow.NFCollectorOverflowStatus;
import com.melritix.lanet.commons.core.netflow.NodeFlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.netflow.dto.NFCollectorOverflowStatusResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.server.core.tech.netflow.collector.PacketQueueStatus;
import com.melritix.lanet.server.core.tech.netflow.job.NFJob;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class NFCollectorOverflowStatusJob extends NFJob<NFRequest, NFCollectorOverflowStatusResult> {

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // The base job's execute runs first, before any service is read here.
        super.execute(context);

        PacketQueueStatus nfPacketQueueStatus = getServices().getFlowCollectorBufferStatusManager().getPacketQueueStatus();
        FlowCollectorBufferOverflowStats overflowStats = getServices().getFlowCollectorBufferStatusManager().getNetFlowsStatus();

        // if we have no report on a node, we report overflow status down, with a count of zero
        List<NodeId> allNodeIds = getServices().getNodeManager().getNodeIds();
        // Takes the known node ids that have no entry in the reported overflow map. For example,
        // nodes {n1, n2, n3} with only n1 reported yields {n2, n3}.
        Set<NodeId> missingNodeIds = CollectionUtils.setDifference(allNodeIds, overflowStats.getNodeOverflowCountsMap().keySet());
        if (!missingNodeIds.isEmpty()) {
            // The reported map is copied before the filler entries are added, and a new stats
            // object is built from the copy. The overall status is carried over unchanged, not
            // recomputed from the added DOWN nodes.
            Map<NodeId, NodeFlowCollectorBufferOverflowStats> nodeOverflowCountsMap = new HashMap<>(overflowStats.getNodeOverflowCountsMap());
            for (NodeId missingNodeId : missingNodeIds) {
                nodeOverflowCountsMap.put(missingNodeId, new NodeFlowCollectorBufferOverflowStats(missingNodeId, FlowCollectorBufferStatus.DOWN, 0L));
            }
            overflowStats = new FlowCollectorBufferOverflowStats(overflowStats.getOverallStatus(), nodeOverflowCountsMap);
        }

        // The label is fixed. The three drop and receive figures come straight from the packet
        // queue status, alongside the possibly filled-in overflow stats.
        NFCollectorOverflowStatus netflowStatus = new NFCollectorOverflowStatus("Netflow Collector", nfPacketQueueStatus.getTotalDropRatio(), nfPacketQueueStatus.getLastPeriodDropRatio(), nfPacketQueueStatus.getLastPeriodReceiveRate(), overflowStats);
        setResult(new NFCollectorOverflowStatusResult(netflowStatus));
    }

}
