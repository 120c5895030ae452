/*
 * A device issue recording the serial of another device that already uses the same management IP;
 * only that serial's string form is kept.
 */
package com.melritix.lanet.commons.core.discovery.processor.extended.issues;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

public class DeviceIpDifferentSerialIssue extends DeviceIssue {

    private final String otherSerial;

    public DeviceIpDifferentSerialIssue(DeviceSerial serial, String systemName, Ipv4Address managementIp, DeviceSerial otherSerial) {
        super(serial, systemName, managementIp);
        // Checked before the dereference on the next line, so a null otherSerial goes to
        // ValidationUtils rather than reaching getSerialString.
        ValidationUtils.checkNull(otherSerial);
        this.otherSerial = otherSerial.getSerialString();
    }

    public String getOtherSerial() {
        return otherSerial;
    }
}
