/*
 * Holds the data of a request aimed at a single node: the target node, a process UUID, a dataset
 * index and the number of records wanted. Like the keys request, it addresses a node rather than
 * devices.
 */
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
 * A {@link NodeFlowRequest} requesting to retrieve the top records of NetFlow Top K data.
 *
 */
@Immutable
public final class NodeFlowTopKGetTopRecordsRequest implements NodeFlowRequest, NodeNodeRequest {

    private final NodeId nodeId;

    private final UUID processId;

    private final int datasetIndex;

    private final int recordCount;

    public NodeFlowTopKGetTopRecordsRequest(final NodeId nodeId, final UUID processId, final int datasetIndex, final int recordCount) {
        ValidationUtils.checkNull(nodeId);
        // Only the two references are null-checked; neither datasetIndex nor recordCount is
        // range-checked, so zero or negative values pass through.
        ValidationUtils.checkNull(processId);

        this.nodeId = nodeId;
        this.processId = processId;
        this.datasetIndex = datasetIndex;
        this.recordCount = recordCount;
    }

    @Override
    public List<NodeId> getNodeIds() {
        // Returns a new fixed-size single-element list on each call.
        return Arrays.asList(nodeId);
    }

    public UUID getProcessId() {
        return processId;
    }

    public int getDatasetIndex() {
        return datasetIndex;
    }

    public int getRecordCount() {
        return recordCount;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        // Returns null, not an empty list; callers must handle that.
        return null;
    }
}
