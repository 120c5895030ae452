/*
 * Base record for a problem with one discovered device. The constructor validates the serial,
 * system name and management IP, then stores each as a string: the serial's string form and the
 * IP's formatted text. Subclasses call this constructor first and then validate and store their
 * own extra detail the same way.
 */
package com.melritix.lanet.commons.core.discovery.processor.extended.issues;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

/**
 * Represents an issue for a specific device.
 */
public class DeviceIssue {

    /**
     * Strings rather than domain objects, so holders of an issue need only strings to read it.
     */
    private final String serial;
    private final String systemName;
    private final String managementIp;

    @SuppressWarnings("WeakerAccess")
    public DeviceIssue(DeviceSerial serial, String systemName, Ipv4Address managementIp) {
        // All three checks run before any field is assigned.
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkEmptyString(systemName);
        ValidationUtils.checkNull(managementIp);
        this.serial = serial.getSerialString();
        this.systemName = systemName;
        // Stores the result of format(), not the Ipv4Address object itself.
        this.managementIp = managementIp.format();
    }

    public String getSerial() {
        return serial;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getManagementIp() {
        return managementIp;
    }
}
