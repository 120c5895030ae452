/*
 * Carries a time window and device serials for a flow query with no filter, built from one device
 * or from a list. It holds two lists: deviceSerials, returned by getDeviceSerials, and
 * deviceSerialsToQueryFor, which can be null.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.List;

public class NodeFlowNbarQueryTaskRequest implements NodeFlowRequest {

    private final ImmutableList<DeviceSerial> deviceSerials;
    private final ImmutableList<DeviceSerial> deviceSerialsToQueryFor;
    private final long startTime;
    private final long endTime;

    public NodeFlowNbarQueryTaskRequest(long startTime, long endTime, DeviceSerial deviceSerial) {
        // The serial is passed to ValidationUtils.checkNull before any field is set.
        ValidationUtils.checkNull(deviceSerial);
        // There is no check that startTime precedes endTime.
        this.startTime = startTime;
        this.endTime = endTime;
        deviceSerials = CollectionUtils.toImmutableList(deviceSerial);
        // This is the same list object as deviceSerials, so both getters agree here.
        deviceSerialsToQueryFor = deviceSerials;
    }

    public NodeFlowNbarQueryTaskRequest(long startTime, long endTime, List<DeviceSerial> deviceSerialsToQueryFor) {
        this.startTime = startTime;
        this.endTime = endTime;
        // A null argument gives an empty deviceSerials but a null deviceSerialsToQueryFor.
        deviceSerials = (deviceSerialsToQueryFor != null) ? CollectionUtils.toImmutableList(deviceSerialsToQueryFor) : CollectionUtils.emptyImmutableList();
        this.deviceSerialsToQueryFor = (deviceSerialsToQueryFor != null) ? CollectionUtils.toImmutableList(deviceSerialsToQueryFor) : null;
    }

    public List<DeviceSerial> getDeviceSerialsToQueryFor() {
        return deviceSerialsToQueryFor;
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
}
