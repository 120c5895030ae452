/*
 * Carries an IPSLA test-info request with only the base fields: date range, device serials and
 * threshold settings. The parent constructor checks and stores them, and this class adds no state
 * or behaviour.
 */
package com.melritix.lanet.server.core.tech.nodedistro.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;

import java.util.Date;
import java.util.List;

public class NodeIpslaTestInfoRequest extends NodeIpslaDistributionRequest {
    public NodeIpslaTestInfoRequest(final Date startDate,
                                 final Date endDate,
                                 final List<DeviceSerial> deviceSerials,
                                 final IpslaThresholdSettings thresholdSettings) {
        super(startDate, endDate, deviceSerials, thresholdSettings);
    }
}
