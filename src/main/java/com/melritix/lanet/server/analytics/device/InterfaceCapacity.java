/*
 * Immutable value for the capacity of one direction of one device interface, built by
 * DeviceManagerServiceControllerV2 from capacity tags; serial and name must be non-null, while the
 * capacity itself is stored without any range check.
 */
package com.melritix.lanet.server.analytics.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import net.jcip.annotations.Immutable;

@Immutable
public final class InterfaceCapacity {
    private final DeviceSerial deviceSerial;
    private final String interfaceName;
    /**
     * True for a capacity taken from an INPUT_CAPACITY tag, false for OUTPUT_CAPACITY.
     */
    private final boolean input;
    /**
     * Tag number times 1000 in V2, for example 250 becomes 250000.
     */
    private final long capacityBps;

    public InterfaceCapacity(DeviceSerial deviceSerial, String interfaceName, boolean input, long capacityBps) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(interfaceName);
        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.input = input;
        this.capacityBps = capacityBps;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceSerialString() {
        return deviceSerial.getSerialString();
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public boolean isInput() {
        return input;
    }

    public long getCapacityBps() {
        return capacityBps;
    }
}
