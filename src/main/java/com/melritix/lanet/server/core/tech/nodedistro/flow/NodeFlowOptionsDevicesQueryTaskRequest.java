/*
 * Carries an end time in milliseconds together with the device serials and flow options types to
 * query. The constructor converts both input sets to ImmutableList fields. The class is annotated
 * @Immutable and implements Serializable alongside NodeFlowRequest.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class NodeFlowOptionsDevicesQueryTaskRequest implements NodeFlowRequest, Serializable {

    private final ImmutableList<DeviceSerial> deviceSerials;

    private final ImmutableList<FlowOptionsType> flowOptionsTypes;

    /**
     * Only an end time is kept; this request has no start time.
     */
    private final long endTimeMillis;

    public NodeFlowOptionsDevicesQueryTaskRequest(long endTimeMillis, Set<DeviceSerial> deviceSerials, Set<FlowOptionsType> flowOptionsTypes) {
        // Both sets are passed to ValidationUtils.checkNull before anything is stored.
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(flowOptionsTypes);
        this.endTimeMillis = endTimeMillis;
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
        this.flowOptionsTypes = CollectionUtils.toImmutableList(flowOptionsTypes);
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    /**
     * Returns the ImmutableList type rather than List, unlike getDeviceSerials.
     */
    public ImmutableList<FlowOptionsType> getFlowOptionsTypes() {
        return flowOptionsTypes;
    }
}
