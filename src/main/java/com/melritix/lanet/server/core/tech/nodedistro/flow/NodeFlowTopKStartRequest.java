package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;

import java.util.List;
import java.util.UUID;

/**
 * A {@link NodeFlowRequest} containing a valid {@link NodeRequest} to execute a query on a Flow node
 * and an {@link UUID} needed to identify the query result on a node level.
 *
 */
public final class NodeFlowTopKStartRequest implements NodeFlowRequest {

    private final UUID processId;

    private final NodeRequest nodeRequest;

    /**
     * Both arguments are required. The same processId type is carried by the get-records requests
     * that follow a start.
     */
    public NodeFlowTopKStartRequest(final UUID processId, final NodeRequest nodeRequest) {
        ValidationUtils.checkNull(processId);
        ValidationUtils.checkNull(nodeRequest);

        this.processId = processId;
        this.nodeRequest = nodeRequest;
    }

    public UUID getProcessId() {
        return processId;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        // Delegates to the wrapped NodeRequest, because this class holds no serials of its own.
        return nodeRequest.getDeviceSerials();
    }

    public NodeRequest getNodeRequest() {
        return nodeRequest;
    }

}
