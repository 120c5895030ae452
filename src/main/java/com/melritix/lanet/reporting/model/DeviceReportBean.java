/*
 * Holds one device's row of report data: its serial, system name, IP address and description, each
 * set once in the constructor and read back through getters with no setters.
 */
package com.melritix.lanet.reporting.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public class DeviceReportBean {

    private final DeviceSerial deviceSerial;
    private final String systemName;
    private final String ipAddress;
    private final String description;

    /**
     * Every argument goes through ValidationUtils.checkNull before any field is set, and the
     * strings are stored as given, with no trimming or address format check.
     */
    public DeviceReportBean(DeviceSerial deviceSerial, String systemName, String ipAddress, String description) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(systemName);
        ValidationUtils.checkNull(ipAddress);
        ValidationUtils.checkNull(description);

        this.deviceSerial = deviceSerial;
        this.systemName = systemName;
        this.ipAddress = ipAddress;
        this.description = description;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getDescription() {
        return description;
    }
}
