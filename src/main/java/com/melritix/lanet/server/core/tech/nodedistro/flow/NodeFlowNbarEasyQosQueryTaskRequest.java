/*
 * Carries the time window, filter and device serials of a flow query as final fields, built either
 * from one device or from a list of devices. Both constructors fill deviceSerials, which is
 * returned by getDeviceSerials, and deviceSerialsToQueryFor, which has its own getter.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.List;

public class NodeFlowNbarEasyQosQueryTaskRequest implements NodeFlowRequest {

    private final ImmutableList<DeviceSerial> deviceSerials;
    private final ImmutableList<DeviceSerial> deviceSerialsToQueryFor;
    private final long startTime;
    private final long endTime;
    private final Filter filter;

    public NodeFlowNbarEasyQosQueryTaskRequest(long startTime, long endTime, DeviceSerial deviceSerial, Filter filter) {
        // deviceSerial is passed to ValidationUtils.checkNull before any field is set.
        ValidationUtils.checkNull(deviceSerial);
        this.startTime = startTime;
        this.endTime = endTime;
        deviceSerials = CollectionUtils.toImmutableList(deviceSerial);
        // Both fields point at the same list, so in the single-device case the two getters return
        // one object.
        deviceSerialsToQueryFor = deviceSerials;
        this.filter = filter;
    }

    public NodeFlowNbarEasyQosQueryTaskRequest(long startTime, long endTime, List<DeviceSerial> deviceSerialsToQueryFor, Filter filter) {
        this.startTime = startTime;
        this.endTime = endTime;
        // For a null list, deviceSerials becomes empty while deviceSerialsToQueryFor stays null,
        // so this is the only case in which the two getters differ in content.
        deviceSerials = (deviceSerialsToQueryFor != null) ? CollectionUtils.toImmutableList(deviceSerialsToQueryFor) : CollectionUtils.emptyImmutableList();
        this.deviceSerialsToQueryFor = (deviceSerialsToQueryFor != null) ? CollectionUtils.toImmutableList(deviceSerialsToQueryFor) : null;
        this.filter = filter;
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

    public Filter getFilter() {
        return filter;
    }
}
