/*
 * Carries an IPSLA overall-health request with only the base fields: date range, device serials
 * and threshold settings. The parent constructor checks and stores them, and this class adds
 * nothing.
 */
package com.melritix.lanet.server.core.tech.nodedistro.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;

import java.util.Date;
import java.util.List;

public class NodeIpslaOverallHealthRequest extends NodeIpslaDistributionRequest {
    public NodeIpslaOverallHealthRequest(final Date startDate,
                      final Date endDate,
                      final List<DeviceSerial> deviceSerials,
                      final IpslaThresholdSettings thresholdSettings) {
        super(startDate, endDate, deviceSerials, thresholdSettings);
    }
}
