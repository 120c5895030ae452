/*
 * Holds a device's serial, host name and system name as plain strings, and bases equality and
 * hashing on all three together. Fields may be null, and null matches null. Two instances are
 * equal only when they have exactly the same class and every pair of fields matches.
 */
package com.melritix.lanet.common.domain.device;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Simple Object holding only the attributes related to equality and hashCode
 */
@Immutable
public class DeviceSerialHostAndSystemName {
    private final String deviceSerial;
    private final String deviceHostName;
    private final String deviceSystemName;

    /**
     * At least one argument must be not null
     *
     * @param deviceSerial
     * @param deviceHostName
     * @param deviceSystemName
     */
    public DeviceSerialHostAndSystemName(String deviceSerial, String deviceHostName, String deviceSystemName) {
        ValidationUtils.checkAllNull(deviceSerial, deviceHostName, deviceSystemName);
        this.deviceSerial = deviceSerial;
        this.deviceHostName = deviceHostName;
        this.deviceSystemName = deviceSystemName;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceHostName() {
        return deviceHostName;
    }

    public String getDeviceSystemName() {
        return deviceSystemName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The check uses getClass rather than instanceof, so an instance of a subclass never
        // equals an instance of this class. That keeps equals symmetric across such types.
        if (o == null || getClass() != o.getClass()) return false;
        DeviceSerialHostAndSystemName that = (DeviceSerialHostAndSystemName) o;
        return Objects.equals(deviceSerial, that.deviceSerial) &&
                Objects.equals(deviceHostName, that.deviceHostName) &&
                Objects.equals(deviceSystemName, that.deviceSystemName);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null fields and hashes them in the order serial, host, system. Two
        // instances that swap values between fields therefore usually get different hashes.
        return Objects.hash(deviceSerial, deviceHostName, deviceSystemName);
    }
}
