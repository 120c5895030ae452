/*
 * Carries a time window, device serials and a set of flow options types as a flow request, all
 * read through getters after construction.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;

import java.util.List;
import java.util.Set;

public class NodeFlowSystemOptionsQueryTaskRequest implements NodeFlowRequest {

    private final ImmutableList<DeviceSerial> deviceSerials;
    private final long startTime;
    private final long endTime;
    private final Set<FlowOptionsType> flowOptionsTypes;

    public NodeFlowSystemOptionsQueryTaskRequest(long startTime, long endTime, List<DeviceSerial> deviceSerials, Set<FlowOptionsType> flowOptionsTypes) {
        // startTime and endTime are stored without any check on their order.
        this.startTime = startTime;
        this.endTime = endTime;
        // Only the serial list is converted. flowOptionsTypes is stored as passed, so any later
        // change to that set by the caller is seen through getFlowOptionsTypes.
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
        this.flowOptionsTypes = flowOptionsTypes;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Set<FlowOptionsType> getFlowOptionsTypes() {
        return flowOptionsTypes;
    }
}
