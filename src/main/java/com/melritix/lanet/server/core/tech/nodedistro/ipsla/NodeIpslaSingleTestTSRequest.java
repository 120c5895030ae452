package com.melritix.lanet.server.core.tech.nodedistro.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;

import java.util.Date;
import java.util.List;

/**
 * NodeRequest object specific to IPSLA that queries for results for a single IPSLA test
 */
public class NodeIpslaSingleTestTSRequest extends NodeIpslaSingleTypeTSRequest {
    /**
     * Names one test within the test type held by the superclass.
     */
    private final String testId;

    /**
     * Create a request
     *
     * @param startDate          the start date to query on
     * @param endDate            the end date to query on
     * @param deviceSerials      the device serials to query on
     * @param thresholdSettings  the LANet thresholds configuration
     * @param testType           the type of tests to query on
     * @param testId             the ID of the test to query on
     */
    public NodeIpslaSingleTestTSRequest(final Date startDate,
                                        final Date endDate,
                                        final List<DeviceSerial> deviceSerials,
                                        final IpslaThresholdSettings thresholdSettings,
                                        final IpSla.Type testType,
                                        final String testId) {
        // The base constructors run first, so dates, serials and testType are checked before
        // testId is.
        super(startDate, endDate, deviceSerials, thresholdSettings, testType);

        ValidationUtils.checkNull(testType);
        // Both the type and the ID must be present. Once they are checked, the ID is stored
        // unchanged.
        ValidationUtils.checkNull(testId);
        this.testId = testId;
    }

    public String getTestId() {
        return testId;
    }
}
