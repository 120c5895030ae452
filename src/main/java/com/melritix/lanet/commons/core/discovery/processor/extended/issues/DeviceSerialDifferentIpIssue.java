/*
 * A device issue for a serial that is already registered with a different management IP; it keeps
 * that other IP as formatted text.
 */
package com.melritix.lanet.commons.core.discovery.processor.extended.issues;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

public class DeviceSerialDifferentIpIssue extends DeviceIssue {

    private final String otherIp;

    public DeviceSerialDifferentIpIssue(DeviceSerial serial, String systemName, Ipv4Address managementIp, Ipv4Address otherIp) {
        super(serial, systemName, managementIp);
        ValidationUtils.checkNull(otherIp);
        // Converted with format(), the same way the base class stores the device's own management
        // IP.
        this.otherIp = otherIp.format();
    }

    public String getOtherIp() {
        return otherIp;
    }
}
