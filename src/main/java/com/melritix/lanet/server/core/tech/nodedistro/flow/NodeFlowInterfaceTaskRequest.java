/*
 * Holds the inputs of an interface flow task for a single device at one point in time, set once in
 * the constructor and read through getters. It carries the same filters as the interface query
 * request, but has a single queryTimestamp instead of a start and end time. It also carries a
 * system name string for the device. Node dispatch reads the device through getDeviceSerials, and
 * every other value is passed through as given, with no validation or copying.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowSwitchTimeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.ArrayList;
import java.util.List;

public class NodeFlowInterfaceTaskRequest implements NodeFlowRequest {
    /**
     * Filled with exactly one element, the constructor's deviceSerial, so this single-device task
     * fits the list form that NodeFlowRequest requires.
     */
    private final List<DeviceSerial> deviceSerials = new ArrayList<DeviceSerial>();
    private final AggregatorBitRateAggregationType aggregationType;
    private final List<String> forcedGrabKeys;
    private final int topNCount;
    /**
     * A single timestamp rather than a range; this class does not fix its unit or check its value.
     */
    private final long queryTimestamp;
    private final long pollingInterval;
    private final DeviceSerial deviceSerial;
    /**
     * Stored as given; a null or empty name is not rejected.
     */
    private final String deviceInfoSystemName;
    private final InterfaceInfoMap interfaceInfoMap;
    private final Filter oneMinuteFilter;
    private final DisplayNetFlowSwitchTimeFilter lessThanThresholdFilter;
    private final DisplayNetFlowSwitchTimeFilter moreThanThresholdFilter;

    public NodeFlowInterfaceTaskRequest(AggregatorBitRateAggregationType aggregationType, List<String> forcedGrabKeys, int topNCount,
                                                 long queryTimestamp, long pollingInterval, DeviceSerial deviceSerial, String deviceInfoSystemName,
                                                 InterfaceInfoMap interfaceInfoMap, Filter oneMinuteFilter, DisplayNetFlowSwitchTimeFilter lessThanThresholdFilter, DisplayNetFlowSwitchTimeFilter moreThanThresholdFilter) {
        // A null deviceSerial yields a one-element list holding null, because ArrayList accepts
        // null elements and nothing here checks for it.
        deviceSerials.add(deviceSerial);
        this.aggregationType = aggregationType;
        this.forcedGrabKeys = forcedGrabKeys;
        this.topNCount = topNCount;
        this.queryTimestamp = queryTimestamp;
        this.pollingInterval = pollingInterval;
        this.deviceSerial = deviceSerial;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.interfaceInfoMap = interfaceInfoMap;
        this.oneMinuteFilter = oneMinuteFilter;
        this.lessThanThresholdFilter = lessThanThresholdFilter;
        this.moreThanThresholdFilter = moreThanThresholdFilter;
    }


    /**
     * Hands out the internal list rather than a copy, so any change a caller makes to it shows up
     * in this request.
     */
    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

    public AggregatorBitRateAggregationType getAggregationType() {
        return aggregationType;
    }

    public List<String> getForcedGrabKeys() {
        return forcedGrabKeys;
    }

    public int getTopNCount() {
        return topNCount;
    }

    public long getQueryTimestamp() {
        return queryTimestamp;
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceInfoSystemName() {
        return deviceInfoSystemName;
    }

    public InterfaceInfoMap getInterfaceInfoMap() {
        return interfaceInfoMap;
    }

    public Filter getOneMinuteFilter() {
        return oneMinuteFilter;
    }

    public DisplayNetFlowSwitchTimeFilter getLessThanThresholdFilter() {
        return lessThanThresholdFilter;
    }

    public DisplayNetFlowSwitchTimeFilter getMoreThanThresholdFilter() {
        return moreThanThresholdFilter;
    }
}
