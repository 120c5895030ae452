package com.melritix.lanet.server.core.tech.nodedistro.ipsla;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;

import java.util.Date;
import java.util.List;

/**
 * Health request fixed to VIDEO tests. It matches the video time-series request but is built on
 * NodeIpslaSingleTypeHealthRequest.
 */
public class NodeIpslaVideoOpThresholdRequest extends NodeIpslaSingleTypeHealthRequest {
    /**
     * Create a request
     *
     * @param startDate          the start date to query on
     * @param endDate            the end date to query on
     * @param deviceSerials      the device serials to query on
     * @param thresholdSettings  the LANet thresholds configuration
     */
    public NodeIpslaVideoOpThresholdRequest(final Date startDate,
                           final Date endDate,
                           final List<DeviceSerial> deviceSerials,
                           final IpslaThresholdSettings thresholdSettings) {
        // The constant VIDEO meets the parent's type check, so only the date and serial checks
        // remain.
        super(startDate, endDate, deviceSerials, thresholdSettings, IpSla.Type.VIDEO);
    }
}
