/*
 * Supplies the device serial of whatever implements it.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public interface DeviceSerialResolver {
    DeviceSerial getDeviceSerial();
}
