package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeNodeRequest;
import com.melritix.lanet.commons.node.NodeId;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * This request asks for the records of a dataset from the Top K process specified by {@code processId}.
 */
@Immutable
public final class NodeFlowTopKGetRecordsExceedingRequest implements NodeFlowRequest, NodeNodeRequest {

    /**
     * The node id of the remote node.
     */
    private final NodeId nodeId;

    /**
     * The id of the process tied to the query.
     */
    private final UUID processId;

    /**
     * The index of the dataset.
     */
    private final int datasetIndex;

    /**
     * The lower bound for the query.
     */
    private final double lowerBound;

    /**
     * The number of top records to exclude.
     */
    private final int excludeTopRecordCount;

    /**
     * Builds an instance.
     *
     * @param nodeId                The node id of the remote node.
     * @param processId             The id of the process tied to the query.
     * @param datasetIndex          The index of the dataset.
     * @param lowerBound            The lower bound for the query.
     * @param excludeTopRecordCount The number of top records to exclude.
     */
    public NodeFlowTopKGetRecordsExceedingRequest(NodeId nodeId, UUID processId, int datasetIndex, double lowerBound, int excludeTopRecordCount) {
        // Both ids are checked before any field is set. processId is checked first, then nodeId.
        ValidationUtils.checkNull(processId);
        ValidationUtils.checkNull(nodeId);
        this.nodeId = nodeId;
        this.processId = processId;
        // datasetIndex, lowerBound and excludeTopRecordCount are stored unchecked, so negative or
        // NaN values pass straight through.
        this.datasetIndex = datasetIndex;
        this.lowerBound = lowerBound;
        this.excludeTopRecordCount = excludeTopRecordCount;
    }

    /**
     * The request targets exactly one node. Each call builds a new fixed-size list from
     * Arrays.asList, so adding to it throws UnsupportedOperationException.
     */
    @Override
    public List<NodeId> getNodeIds() {
        return Arrays.asList(nodeId);
    }

    public UUID getProcessId() {
        return processId;
    }

    public int getDatasetIndex() {
        return datasetIndex;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public int getExcludeTopRecordCount() {
        return excludeTopRecordCount;
    }

    /**
     * Returns null rather than an empty list, so device-based routing must not assume a list.
     */
    @Override
    public List<DeviceSerial> getDeviceSerials() {
        // no device serials for this request
        return null;
    }
}
