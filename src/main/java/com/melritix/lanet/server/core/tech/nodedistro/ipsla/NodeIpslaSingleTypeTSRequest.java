package com.melritix.lanet.server.core.tech.nodedistro.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;

import java.util.Date;
import java.util.List;

/**
 * Time-series counterpart of NodeIpslaSingleTypeHealthRequest, with the same fields and checks. It
 * is the base for the single-test and video time-series requests.
 */
public class NodeIpslaSingleTypeTSRequest extends NodeIpslaDistributionRequest {
    private final IpSla.Type testType;

    /**
     * Create a request
     *
     * @param startDate          the start date to query on
     * @param endDate            the end date to query on
     * @param deviceSerials      the device serials to query on
     * @param thresholdSettings  the LANet thresholds configuration
     * @param testType           the type of tests to query on
     */
    public NodeIpslaSingleTypeTSRequest(final Date startDate,
                                        final Date endDate,
                                        final List<DeviceSerial> deviceSerials,
                                        final IpslaThresholdSettings thresholdSettings,
                                        final IpSla.Type testType) {
        super(startDate, endDate, deviceSerials, thresholdSettings);

        // This runs after the base checks, so null dates or serials fail before the type is looked
        // at.
        ValidationUtils.checkNull(testType);
        this.testType = testType;
    }

    public IpSla.Type getTestType() {
        return testType;
    }

}
