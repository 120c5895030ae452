/*
 * Carries a device's serial, system name and host name for a report response. No setters exist, so
 * the values are fixed by the constructor used, and the no-arg constructor leaves all three null.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.melritix.commons.util.ValidationUtils;

public class DeviceMetadataResponse {
    private String serial;
    private String systemName;
    private String hostName;

    public DeviceMetadataResponse() {

    }

    public DeviceMetadataResponse(String serial, String systemName, String hostName) {
        // Only the serial is passed to ValidationUtils.checkNull; the system name and host name
        // are stored unchecked.
        ValidationUtils.checkNull(serial);
        this.serial = serial;
        this.systemName = systemName;
        this.hostName = hostName;
    }

    public String getSerial() {
        return serial;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getHostName() {
        return hostName;
    }
}
