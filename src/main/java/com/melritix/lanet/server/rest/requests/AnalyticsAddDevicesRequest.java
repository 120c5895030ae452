/*
 * Immutable request naming the device serials to add and the analytics node to add them to.
 */
package com.melritix.lanet.server.rest.requests;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class AnalyticsAddDevicesRequest {

    private final List<String> deviceSerials;
    private final String analyticsNode;

    /**
     * The no-argument form gives an empty serial list and a null node; the other constructor
     * passes both arguments through checkNull.
     */
    public AnalyticsAddDevicesRequest() {
        deviceSerials = Collections.emptyList();
        analyticsNode = null;
    }

    /**
     * Both arguments are checked before either field is assigned.
     */
    public AnalyticsAddDevicesRequest(List<String> deviceSerials, String analyticsNode) {
        ValidationUtils.checkNull(deviceSerials);
        ValidationUtils.checkNull(analyticsNode);
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
        this.analyticsNode = analyticsNode;
    }

    public List<String> getDeviceSerials() {
        return deviceSerials;
    }

    public String getAnalyticsNode() {
        return analyticsNode;
    }
}
