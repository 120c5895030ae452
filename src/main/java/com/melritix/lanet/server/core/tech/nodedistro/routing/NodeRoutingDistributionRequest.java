/*
 * Node request for routing data over a date range and a list of device serials. The constructor
 * null-checks all three and stores them as given, without copying the list or the dates.
 */
package com.melritix.lanet.server.core.tech.nodedistro.routing;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;

import java.util.Date;
import java.util.List;

public class NodeRoutingDistributionRequest implements NodeRequest {

    // Date range
    private final Date startDate;
    private final Date endDate;

    // NOT NULL
    private final List<DeviceSerial> deviceSerials;

    public NodeRoutingDistributionRequest(final Date startDate, final Date endDate, final List<DeviceSerial> deviceSerials) {

        ValidationUtils.checkNull(startDate);
        ValidationUtils.checkNull(endDate);
        ValidationUtils.checkNull(deviceSerials);

        this.startDate = startDate;
        this.endDate = endDate;
        // The list is kept by reference, so changes the caller makes later show up in
        // getDeviceSerials.
        this.deviceSerials = deviceSerials;

    }

    public Date getStartDate() {
        return this.startDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return this.deviceSerials;
    }

}
