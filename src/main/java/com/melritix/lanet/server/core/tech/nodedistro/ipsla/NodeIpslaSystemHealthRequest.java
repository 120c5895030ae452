/*
 * Builds an IPSLA system-health request whose device serials come from the system tests rather
 * than from the caller's list. The constructor walks each test's configured-tests map and keeps
 * only the serials that also appear in the caller's query set. getDeviceSerials then returns those
 * serials instead of the parent's list.
 */
package com.melritix.lanet.server.core.tech.nodedistro.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NodeIpslaSystemHealthRequest extends NodeIpslaDistributionRequest {
    private final List<IpSlaSystemTest> systemTests;
    /**
     * Filled once in the constructor. Because it is a set, a serial configured in several tests is
     * held once.
     */
    private final Set<DeviceSerial> systemTestSerials = new HashSet<>();

    public NodeIpslaSystemHealthRequest(final Date startDate,
                                         final Date endDate,
                                         final List<IpSlaSystemTest> systemTests,
                                         final Set<DeviceSerial> deviceSerialsToQueryFor,
                                         final IpslaThresholdSettings thresholdSettings) {
        // An empty list goes to the parent only to satisfy its null check. The real serials come
        // from systemTestSerials through the override below.
        super(startDate, endDate, new ArrayList<>(), thresholdSettings);

        ValidationUtils.checkNull(systemTests);
        this.systemTests = systemTests;

        for (final IpSlaSystemTest systemTest: systemTests) {
            for (final Map.Entry<DeviceSerial, IpSlaDeviceConfigurationStatus> entry: systemTest.getConfiguredTests().entrySet()) {
                final DeviceSerial deviceSerial = entry.getKey();

                // For example, tests configured on {s1, s2} and {s2, s3}, with a query set {s2,
                // s3, s4}, give {s2, s3}. s4 is dropped because no test configures it.
                if (deviceSerialsToQueryFor.contains(deviceSerial)) {
                    systemTestSerials.add(deviceSerial);
                }
            }
        }
    }

    @Override
    public List<DeviceSerial> getDeviceSerials() {
        // Each call returns a new list, so callers can change it without touching the set. Its
        // order follows HashSet iteration.
        return new ArrayList<>(systemTestSerials);
    }

    public List<IpSlaSystemTest> getSystemTests() {
        return systemTests;
    }

}
