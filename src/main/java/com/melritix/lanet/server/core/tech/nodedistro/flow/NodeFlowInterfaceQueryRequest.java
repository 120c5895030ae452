/*
 * Holds the inputs of an interface flow query for a single device as a value object that is filled
 * once in the constructor and then only read. It implements NodeFlowRequest, so node dispatch sees
 * the device through getDeviceSerials. The query side reads the time window, polling interval, top
 * count, aggregation type, interface map and the three filters through plain getters. No field is
 * validated or copied, and every reference argument is kept as passed.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.netflow.AggregatorBitRateAggregationType;
import com.melritix.lanet.server.core.nfstore.query.filter.DisplayNetFlowSwitchTimeFilter;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.ArrayList;
import java.util.List;

public class NodeFlowInterfaceQueryRequest implements NodeFlowRequest {

    /**
     * Filled with exactly one element, the constructor's deviceSerial, which gives this
     * single-device request the list form that NodeFlowRequest expects.
     */
    private final List<DeviceSerial> deviceSerials = new ArrayList<DeviceSerial>();
    private final AggregatorBitRateAggregationType aggregationType;
    private final List<String> forcedGrabKeys;
    private final int topN;
    private final DeviceSerial deviceSerial;
    /**
     * startTime and endTime are stored without any check on their order, so an empty or inverted
     * window is passed on exactly as given.
     */
    private final long startTime;
    private final long endTime;
    private final long pollingInterval;
    private final InterfaceInfoMap interfaceInfoMap;
    private final Filter oneMinuteFilter;
    private final DisplayNetFlowSwitchTimeFilter lessThanThresholdFilter;
    private final DisplayNetFlowSwitchTimeFilter moreThanThresholdFilter;

    public NodeFlowInterfaceQueryRequest(AggregatorBitRateAggregationType aggregationType, List<String> forcedGrabKeys, int topN,
                                                  DeviceSerial deviceSerial, long startTime, long endTime, long pollingInterval,
                                                  InterfaceInfoMap interfaceInfoMap, Filter oneMinuteFilter, DisplayNetFlowSwitchTimeFilter lessThanThresholdFilter, DisplayNetFlowSwitchTimeFilter moreThanThresholdFilter) {
        // A null deviceSerial still becomes a one-element list holding null, because ArrayList
        // accepts null elements and nothing here checks for it.
        deviceSerials.add(deviceSerial);
        this.aggregationType = aggregationType;
        this.forcedGrabKeys = forcedGrabKeys;
        this.topN = topN;
        this.deviceSerial = deviceSerial;
        this.startTime = startTime;
        this.endTime = endTime;
        this.pollingInterval = pollingInterval;
        this.interfaceInfoMap = interfaceInfoMap;
        this.oneMinuteFilter = oneMinuteFilter;
        this.lessThanThresholdFilter = lessThanThresholdFilter;
        this.moreThanThresholdFilter = moreThanThresholdFilter;
    }

    /**
     * Returns the internal list itself rather than a copy, so a caller that changes it also
     * changes this request.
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

    public int getTopN() {
        return topN;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getPollingInterval() {
        return pollingInterval;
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
