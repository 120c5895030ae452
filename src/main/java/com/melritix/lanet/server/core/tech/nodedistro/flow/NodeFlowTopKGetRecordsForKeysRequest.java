/*
 * Holds the data of a request aimed at a single node: the target node, a process UUID, a dataset
 * index and a list of FlexDataEntry keys. It implements NodeFlowRequest and NodeNodeRequest, so it
 * names its target by node rather than by device. It has no setters.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeNodeRequest;
import com.melritix.lanet.commons.node.NodeId;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A {@link NodeFlowRequest} requesting to retrieve the records for a specific set of FlexDataEntry keys of
 * NetFlow Top K data.
 *
 */
public final class NodeFlowTopKGetRecordsForKeysRequest implements NodeFlowRequest, NodeNodeRequest {

    private final NodeId nodeId;

    private final UUID processId;

    private final int datasetIndex;

    private final List<FlexDataEntry> keys;

    public NodeFlowTopKGetRecordsForKeysRequest(final NodeId nodeId, final UUID processId, final int datasetIndex, final List<FlexDataEntry> keys) {
        // Only processId and nodeId go through checkNull; the dataset index is stored without a
        // range check.
        ValidationUtils.checkNull(processId);
        ValidationUtils.checkNull(nodeId);

        this.nodeId = nodeId;
        this.processId = processId;
        this.datasetIndex = datasetIndex;
        this.keys = CollectionUtils.toImmutableList(keys);
    }

    @Override
    public List<NodeId> getNodeIds() {
        // Arrays.asList builds a new fixed-size list of exactly one element on each call, so
        // callers cannot add or remove entries.
        return Arrays.asList(nodeId);
    }

    public UUID getProcessId() {
        return processId;
    }

    public int getDatasetIndex() {
        return datasetIndex;
    }

    public List<FlexDataEntry> getKeys() {
        return keys;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        // Returns null rather than an empty list, so code that reads device serials from this
        // request must handle null.
        return null;
    }

}
