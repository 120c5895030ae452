package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.core.tech.nodedistro.AsyncNodeRequest;

import java.util.List;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * This request triggers the ending of a Top K query.
 */
@Immutable
public final class NodeFlowTopKEndRequest implements NodeFlowRequest, AsyncNodeRequest {

    /**
     * The id of the process tied to the query.
     */
    private final UUID processId;

    /**
     * Builds an instance.
     *
     * @param processId The id of the process tied to the query.
     */
    public NodeFlowTopKEndRequest(UUID processId) {
        // Checked before assignment, so the id is never null once built.
        ValidationUtils.checkNull(processId);
        this.processId = processId;
    }

    public UUID getProcessId() {
        return processId;
    }

    /**
     * Callers must handle a null list here rather than an empty one.
     */
    @Override
    public List<DeviceSerial> getDeviceSerials() {
        // no device serials for this request
        return null;
    }
}
