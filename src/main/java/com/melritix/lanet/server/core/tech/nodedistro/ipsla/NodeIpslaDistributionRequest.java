/*
 * Base class for the IPSLA node requests in this package. It stores a date range, the device
 * serials to query and threshold settings, and exposes them through getters. getDeviceSerials
 * fulfils the NodeRequest contract, and subclasses either add fields or, as the system-health
 * request does, override that serial list.
 */
package com.melritix.lanet.server.core.tech.nodedistro.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeRequest;

import java.util.Date;
import java.util.List;

public class NodeIpslaDistributionRequest implements NodeRequest {
    private final Date startDate;
    private final Date endDate;
    private final List<DeviceSerial> deviceSerials;
    private final IpslaThresholdSettings thresholdSettings;

    public NodeIpslaDistributionRequest(final Date startDate,
                           final Date endDate,
                           final List<DeviceSerial> deviceSerials,
                           final IpslaThresholdSettings thresholdSettings) {
        super();
        // The two dates and the serial list go through ValidationUtils.checkNull.
        // thresholdSettings does not, so it may arrive as null.
        ValidationUtils.checkNull(startDate);
        ValidationUtils.checkNull(endDate);
        ValidationUtils.checkNull(deviceSerials);

        this.startDate = startDate;
        this.endDate = endDate;
        // The list reference is kept as passed, so later changes the caller makes to it show
        // through getDeviceSerials.
        this.deviceSerials = deviceSerials;
        this.thresholdSettings = thresholdSettings;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return deviceSerials;
    }

    public IpslaThresholdSettings getThresholdSettings() {
        return thresholdSettings;
    }
}
