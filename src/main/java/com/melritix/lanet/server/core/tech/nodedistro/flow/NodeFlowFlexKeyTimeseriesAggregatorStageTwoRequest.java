/*
 * Carries the second timeseries step out to the nodes. It holds a context id, the process id, a
 * map from an integer key to a list of entries, the device serials, the time range, the interval
 * length and an isNoOp flag. Only contextId goes through checkNull. The map's entries are copied
 * into an internal HashMap, and the serial list passes through toImmutableList.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.melritix.commons.collection.CollectionUtils.toImmutableList;
import static com.melritix.commons.util.ValidationUtils.checkNull;

public class NodeFlowFlexKeyTimeseriesAggregatorStageTwoRequest implements NodeFlowRequest {
    private final UUID contextId;
    private final ImmutableList<DeviceSerial> deviceSerials;
    private final UUID processId;
    /**
     * Filled only by putAll in the constructor. The lists inside are the caller's list objects,
     * not copies, and the getter returns this HashMap itself.
     */
    private final Map<Integer, List<FlexDataEntry>> allNodeTopTenKey = new HashMap<>();
    private final long startTime;
    private final long endTime;
    private final long intervalMilliseconds;
    /**
     * Stored as given. No method here acts on it, so how the flag changes the work is decided by
     * whatever handles the request.
     */
    private final boolean isNoOp;

    public NodeFlowFlexKeyTimeseriesAggregatorStageTwoRequest(UUID contextId,
                                                              UUID processId,
                                                              Map<Integer, List<FlexDataEntry>> allNodeTopTenKey,
                                                              List<DeviceSerial> deviceSerials,
                                                              long startTime,
                                                              long endTime,
                                                              long intervalMilliseconds,
                                                              boolean isNoOp) {
        // processId, allNodeTopTenKey and deviceSerials are not checked. A null map makes putAll
        // throw NullPointerException, and a null processId is stored as is.
        checkNull(contextId);
        this.contextId = contextId;
        this.processId = processId;
        this.deviceSerials = toImmutableList(deviceSerials);
        this.allNodeTopTenKey.putAll(allNodeTopTenKey);
        this.startTime = startTime;
        this.endTime = endTime;
        this.intervalMilliseconds = intervalMilliseconds;
        this.isNoOp = isNoOp;
    }

    public UUID getContextId() {
        return contextId;
    }

    public UUID getProcessId() {
        return processId;
    }

    public boolean isNoOp() {
        return isNoOp;
    }

    public Map<Integer, List<FlexDataEntry>> getAllNodeTopTenKey() {
        return allNodeTopTenKey;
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

    public long getIntervalMilliseconds() {
        return intervalMilliseconds;
    }
}
