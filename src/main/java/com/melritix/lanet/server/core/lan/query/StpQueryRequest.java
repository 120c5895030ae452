/*
 * Describes an STP data query by time range, devices and VLAN indexes, delegating every getter to
 * a wrapped LanTimeRangeDeviceVlanParams.
 */
package com.melritix.lanet.server.core.lan.query;

import com.melritix.commons.lang.LongRange;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.remote.request.LanTimeRangeDeviceVlanParams;
import com.melritix.lanet.commons.remote.request.NodeLanDistributionRequest;

import java.io.Serializable;
import java.util.List;

public class StpQueryRequest implements NodeLanDistributionRequest, Serializable {
    private final LanTimeRangeDeviceVlanParams params;

    /**
     * Unlike the other constructor, this one builds the params itself and does not null-check
     * them.
     */
    public StpQueryRequest(LongRange timeRange, List<DeviceSerial> deviceSerials, List<Short> vlanIndexes) {
        params = new LanTimeRangeDeviceVlanParams(timeRange,deviceSerials,vlanIndexes);
    }

    public StpQueryRequest(LanTimeRangeDeviceVlanParams params) {
        ValidationUtils.checkNull(params);

        this.params = params;
    }

    public boolean getLatest() { return params.getLatest(); }

    public LongRange getTimeRange() {
        return params.getTimeRange();
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        return params.getDeviceSerials();
    }

    /**
     * An empty VLAN list is read as "all VLANs": an empty list gives true, while a list holding 10
     * gives false.
     */
    public boolean getAllVlanIndexes() {
        return params.getVlanIndexes().isEmpty();
    }

    public List<Short> getVlanIndexes() { return params.getVlanIndexes(); }
}
