/*
 * A device issue that also lists the names of the interfaces affected, used for interfaces
 * rejected because a selection limit was reached.
 */
package com.melritix.lanet.commons.core.discovery.processor.extended.issues;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.List;

public class DeviceInterfacesIssue extends DeviceIssue {

    private final List<String> interfaces;

    public DeviceInterfacesIssue(DeviceSerial serial, String systemName, Ipv4Address managementIp, List<String> interfaces) {
        super(serial, systemName, managementIp);
        // Runs after the base-class checks, so the serial, name and IP are validated before the
        // interface list.
        ValidationUtils.checkEmptyCollection(interfaces);
        this.interfaces = interfaces;
    }

    public List<String> getInterfaces() {
        return interfaces;
    }
}
