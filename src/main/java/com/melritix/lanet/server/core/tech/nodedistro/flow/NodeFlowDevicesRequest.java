/*
 * Immutable request naming a list of devices and a time window from startTime to endTime. The
 * constructor turns the list into an ImmutableList, and getDeviceSerials hands that list out as it
 * is.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class NodeFlowDevicesRequest implements NodeFlowRequest {
    private final ImmutableList<DeviceSerial> deviceSerials;
    private final long startTime;
    private final long endTime;

    public NodeFlowDevicesRequest(long startTime, long endTime, List<DeviceSerial> deviceSerials) {
        // The conversion happens once here, so the getter can return the field without copying it
        // again.
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
        this.startTime = startTime;
        this.endTime = endTime;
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
