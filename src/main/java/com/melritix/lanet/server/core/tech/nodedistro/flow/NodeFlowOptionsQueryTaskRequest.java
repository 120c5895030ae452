/*
 * Carries a time window, a set of device serials and a set of flow options types for a flow
 * options query. The constructor keeps the serial set by reference and also copies its elements
 * into a list for getDeviceSerials.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NodeFlowOptionsQueryTaskRequest implements NodeFlowRequest {
    private final List<DeviceSerial> deviceSerials = new ArrayList<DeviceSerial>();
    private final long startTime;
    private final long endTime;
    private final Set<DeviceSerial> deviceSerialsSet;
    private final Set<FlowOptionsType> flowOptionsTypes;

    public NodeFlowOptionsQueryTaskRequest(long startTime, long endTime, Set<DeviceSerial> deviceSerialsSet, Set<FlowOptionsType> flowOptionsTypes) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.deviceSerialsSet = deviceSerialsSet;
        this.flowOptionsTypes = flowOptionsTypes;
        // deviceSerialsSet must not be null, because this loop dereferences it. The list is a
        // snapshot taken here, so later changes to the set do not reach it.
        for (DeviceSerial deviceSerial : this.deviceSerialsSet) {
            deviceSerials.add(deviceSerial);
        }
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

    public Set<DeviceSerial> getDeviceSerialsSet() {
        return deviceSerialsSet;
    }
}
