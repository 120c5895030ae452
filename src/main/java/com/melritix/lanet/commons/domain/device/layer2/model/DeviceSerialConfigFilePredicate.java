package com.melritix.lanet.commons.domain.device.layer2.model;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.function.Predicate;

/**
 * Implementations of this interface are used to determine if a device serial is export eligible, whereby an
 * "eligible" device serial is any that this predicate tests true for. It is also used to determine what file name
 * should be used for devices that are export eligible.
 */
public interface DeviceSerialConfigFilePredicate extends Predicate<DeviceSerial> {
    @Override
    boolean test(DeviceSerial deviceSerial);

    /**
     * Only meaningful for serials that test true; the implementation shown here returns null for
     * any other serial.
     */
    String getFileName(DeviceSerial deviceSerial);
}
