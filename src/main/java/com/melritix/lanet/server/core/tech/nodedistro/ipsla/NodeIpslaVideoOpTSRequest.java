package com.melritix.lanet.server.core.tech.nodedistro.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;

import java.util.Date;
import java.util.List;

/**
 * Single-type time-series request fixed to VIDEO tests, so callers cannot choose another type.
 */
public class NodeIpslaVideoOpTSRequest extends NodeIpslaSingleTypeTSRequest {
    /**
     * Create a request
     *
     * @param startDate          the start date to query on
     * @param endDate            the end date to query on
     * @param deviceSerials      the device serials to query on
     * @param thresholdSettings  the LANet thresholds configuration
     */
    public NodeIpslaVideoOpTSRequest(final Date startDate,
                        final Date endDate,
                        final List<DeviceSerial> deviceSerials,
                        final IpslaThresholdSettings thresholdSettings) {
        // Passing the constant means the parent's testType check is always met for this class.
        super(startDate, endDate, deviceSerials, thresholdSettings, IpSla.Type.VIDEO);
    }
}
