/*
 * Looks up a device's system and host names by serial, and a serial by device name.
 */
package com.melritix.lanet.commons.device;

import com.melritix.lanet.common.domain.device.DeviceSerial;

public interface DeviceSerialToNameMappings {
    String getSystemName(DeviceSerial deviceSerial);

    String getHostName(DeviceSerial deviceSerial);

    DeviceSerial getDeviceSerial(String deviceName);
}
