/*
 * Holds the counts and device list that DevicesSample fills for one "devicesSampled" event.
 * Setters store values as given without validation, and the int counts default to 0 when unset.
 */
package com.melritix.lanet.server.telemetry.sampled;

import com.melritix.lanet.server.telemetry.pojos.TelemetryDeviceInfo;

import java.util.List;

/**
 * Internal class containing the devices sample data
 */
class DevicesSampleData {

    /**
     * A static constant shared by every instance; getVersion always returns "2".
     */
    private static final String version = "2";
    private int numManagedDevices;
    private int numLicensedDevices;
    private List<TelemetryDeviceInfo> devices;
    private int numWanDevices;
    private int numManagedInterfaces;

    public String getVersion() {
        return version;
    }

    public int getNumManagedDevices() {
        return numManagedDevices;
    }

    public void setNumManagedDevices(int numManagedDevices) {
        this.numManagedDevices = numManagedDevices;
    }

    public int getNumLicensedDevices() {
        return numLicensedDevices;
    }

    public void setNumLicensedDevices(int numLicensedDevices) {
        this.numLicensedDevices = numLicensedDevices;
    }

    public List<TelemetryDeviceInfo> getDevices() {
        return devices;
    }

    public void setDevices(List<TelemetryDeviceInfo> devices) {
        this.devices = devices;
    }

    public int getNumWanDevices() {
        return numWanDevices;
    }

    public void setNumWanDevices(int numWanDevices) {
        this.numWanDevices = numWanDevices;
    }

    public int getNumManagedInterfaces() {
        return numManagedInterfaces;
    }

    public void setNumManagedInterfaces(int numManagedInterfaces) {
        this.numManagedInterfaces = numManagedInterfaces;
    }
}
