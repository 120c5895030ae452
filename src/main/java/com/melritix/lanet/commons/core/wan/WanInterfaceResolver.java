package com.melritix.lanet.commons.core.wan;

import com.melritix.lanet.common.domain.device.DeviceSerial;

/**
 * Interface to allow clients to determine which devices/interfaces are OR are not WAN
 * interfaces.
 */
public interface WanInterfaceResolver {

    /**
     * Check if a given device and ifIndex is a WAN interface.
     *
     * @param wanDeviceSerial The device to check.
     * @param ifIndex The interface to check on that device.
     * @return true if the interface is marked as a WAN interface, false if not.
     */
    boolean isWanInterface(DeviceSerial wanDeviceSerial, int ifIndex);

    /**
     * Same contract as isWanInterface, but true only for an interface marked as an XCon interface.
     */
    boolean isXConInterface(DeviceSerial wanDeviceSerial, int ifIndex);
}
