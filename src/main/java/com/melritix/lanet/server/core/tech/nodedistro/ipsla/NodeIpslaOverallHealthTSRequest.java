/*
 * Extends the base IPSLA request with one extra value, a minute window. The window is stored
 * alongside the parent's date range, serials and threshold settings.
 */
package com.melritix.lanet.server.core.tech.nodedistro.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;

import java.util.Date;
import java.util.List;

public class NodeIpslaOverallHealthTSRequest extends NodeIpslaDistributionRequest {
    private final int minuteWindow;

    public NodeIpslaOverallHealthTSRequest(final Date startDate,
                              final Date endDate,
                              final List<DeviceSerial> deviceSerials,
                              final int minuteWindow,
                              final IpslaThresholdSettings thresholdSettings) {
        super(startDate, endDate, deviceSerials, thresholdSettings);
        // The window is stored as given; zero or negative values are not rejected here.
        this.minuteWindow = minuteWindow;
    }

    public int getMinuteWindow() {
        return minuteWindow;
    }
}
