/*
 * Wraps device query parameters and a full-count flag as a NodeFlowRequest for historical data
 * counts. queryParams goes through checkNull, and the device list is built from it each time
 * getDeviceSerials is called.
 */
package com.melritix.lanet.server.core.tech.nodedistro.flow;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.core.tech.flow.store.DevicesFlowQueryParams;

import java.util.ArrayList;
import java.util.List;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class NodeFlowHistoricalDataCountRequest implements NodeFlowRequest {
    private final DevicesFlowQueryParams queryParams;
    private final boolean isFullCount;

    public NodeFlowHistoricalDataCountRequest(DevicesFlowQueryParams queryParams, boolean isFullCount) {
        checkNull(queryParams);

        this.queryParams = queryParams;
        this.isFullCount = isFullCount;
    }

    public DevicesFlowQueryParams getQueryParams() {
        return queryParams;
    }

    public boolean isFullCount() {
        return isFullCount;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        // Builds a new ArrayList from the query parameters' serials on every call. Changes to the
        // returned list do not reach queryParams, and two calls return distinct lists.
        return new ArrayList<>(queryParams.getDeviceSerials());
    }
}
