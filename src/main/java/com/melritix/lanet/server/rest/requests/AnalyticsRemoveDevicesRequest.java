/*
 * Immutable request listing the device serials to remove from analytics. The no-argument
 * constructor gives an empty list; the other constructor checks the caller's list and then stores
 * the CollectionUtils.toImmutableList result.
 */
package com.melritix.lanet.server.rest.requests;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class AnalyticsRemoveDevicesRequest {

    private final List<String> deviceSerials;

    public AnalyticsRemoveDevicesRequest() {
        this.deviceSerials = Collections.emptyList();
    }

    public AnalyticsRemoveDevicesRequest(List<String> deviceSerials) {
        ValidationUtils.checkNull(deviceSerials);
        this.deviceSerials = CollectionUtils.toImmutableList(deviceSerials);
    }

    public List<String> getDeviceSerials() {
        return deviceSerials;
    }
}
