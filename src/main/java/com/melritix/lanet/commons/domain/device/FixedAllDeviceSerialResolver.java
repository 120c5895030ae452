/*
 * Supplies one device serial on every call: the one given at construction, or
 * ReportingConstants.ALL_DEVICES_SERIAL when that argument was null.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.report.ReportingConstants;

import net.jcip.annotations.Immutable;

@Immutable
public class FixedAllDeviceSerialResolver implements DeviceSerialResolver {
    private final DeviceSerial deviceSerial;

    public FixedAllDeviceSerialResolver(DeviceSerial deviceSerial) {
        this.deviceSerial = (deviceSerial != null) ? deviceSerial : ReportingConstants.ALL_DEVICES_SERIAL;
    }

    @Override
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }
}
