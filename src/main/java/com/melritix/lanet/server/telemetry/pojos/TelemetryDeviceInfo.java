/*
 * Holds one device's host name, model and OS version for the devices telemetry sample. It can be
 * filled either through the no-argument constructor and setters or in one step through the
 * all-fields constructor.
 */
package com.melritix.lanet.server.telemetry.pojos;

/**
 * One monitored device in the devices telemetry sample: host name, model and OS version.
 */
public class TelemetryDeviceInfo {
    private String hostName;
    private String model;
    private String osVersion;

    /**
     * Leaves every field null until its setter is called.
     */
    public TelemetryDeviceInfo() {
    }

    public TelemetryDeviceInfo(String hostName, String model, String osVersion) {
        this.hostName = hostName;
        this.model = model;
        this.osVersion = osVersion;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
