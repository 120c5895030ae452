/*
 * Wraps a list of DeviceStatusResponse. The list constructor copies its argument into a fresh
 * list, but the getter returns the live list and the setter keeps the given list by reference, so
 * after setting it the caller and this object share one list.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.ArrayList;
import java.util.List;

public class DeviceStatusResponses extends MetadataWrappedResponse {
    private List<DeviceStatusResponse> nxDeviceStatusAggregations = new ArrayList<>();

    public DeviceStatusResponses() {
    }

    /**
     * A null argument makes addAll throw a NullPointerException.
     */
    public DeviceStatusResponses(List<DeviceStatusResponse> nxDeviceStatusAggregations) {
        this.nxDeviceStatusAggregations.addAll(nxDeviceStatusAggregations);
    }

    public List<DeviceStatusResponse> getNxDeviceStatusAggregations() {
        return nxDeviceStatusAggregations;
    }

    public void setNxDeviceStatusAggregations(List<DeviceStatusResponse> nxDeviceStatusAggregations) {
        this.nxDeviceStatusAggregations = nxDeviceStatusAggregations;
    }
}
