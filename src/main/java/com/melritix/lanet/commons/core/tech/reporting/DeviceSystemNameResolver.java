/*
 * Contract for resolving a device serial to its system name, which may fail with
 * DeviceNotFoundException as declared.
 */
package com.melritix.lanet.commons.core.tech.reporting;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ex.DeviceNotFoundException;

public interface DeviceSystemNameResolver {
    public String getDeviceSystemName(DeviceSerial serial) throws DeviceNotFoundException;
}
