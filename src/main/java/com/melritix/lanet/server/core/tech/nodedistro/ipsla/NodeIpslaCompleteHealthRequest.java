/*
 * Holds the inputs for an IPSLA complete-health node request. It has the parent's date range,
 * device serials and threshold settings, plus a list of system tests and a minute window. Every
 * value is set once in the constructor and read back through getters.
 */
package com.melritix.lanet.server.core.tech.nodedistro.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;

import java.util.Date;
import java.util.List;

public class NodeIpslaCompleteHealthRequest extends NodeIpslaDistributionRequest {
    private final List<IpSlaSystemTest> systemTests;
    private final int minuteWindow;

    public NodeIpslaCompleteHealthRequest(final Date startDate,
                           final Date endDate,
                           final List<DeviceSerial> deviceSerials,
                           final List<IpSlaSystemTest> systemTests,
                           final int minuteWindow,
                           final IpslaThresholdSettings thresholdSettings) {
        super(startDate, endDate, deviceSerials, thresholdSettings);

        // The parent constructor has already checked the dates and the serial list, so only the
        // test list is checked here. minuteWindow is stored as given, with no range check.
        ValidationUtils.checkNull(systemTests);
        this.systemTests = systemTests;
        this.minuteWindow = minuteWindow;
    }

    public List<IpSlaSystemTest> getSystemTests() {
        return systemTests;
    }

    public int getMinuteWindow() {
        return minuteWindow;
    }
}
