/*
 * Immutable, serializable job request for Layer 2 QoS statistics over a time window. It names the
 * device, the filter and a map from device serial to interface indexes. The job uses the device
 * serial for its access check, and the node manager passes every field to the persistence query.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.request.JobRequest;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class Layer2QosStatsRequest extends JobRequest implements Serializable {

    private final long startTimeMillis;
    private final long endTimeMillis;
    private final DeviceSerial deviceSerial;
    private final Layer2QosStatsFilter filter;
    private final Map<DeviceSerial, Set<Integer>> deviceToIfIndexMap;

    /**
     * deviceSerial, filter and the map must be non-null; the time bounds are not checked against
     * each other here. The map is stored as passed, so later changes the caller makes show through
     * getDeviceToIfIndexMap.
     */
    public Layer2QosStatsRequest(String source, final long startTimeMillis, final long endTimeMillis, final DeviceSerial deviceSerial, final Layer2QosStatsFilter filter, final Map<DeviceSerial, Set<Integer>> deviceToIfIndexMap) {
        super(source);
        ValidationUtils.checkAllNull(deviceSerial, filter, deviceToIfIndexMap);
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.deviceSerial = deviceSerial;
        this.filter = filter;
        this.deviceToIfIndexMap = deviceToIfIndexMap;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public Layer2QosStatsFilter getFilter() {
        return filter;
    }

    public Map<DeviceSerial, Set<Integer>> getDeviceToIfIndexMap() {
        return deviceToIfIndexMap;
    }
}
