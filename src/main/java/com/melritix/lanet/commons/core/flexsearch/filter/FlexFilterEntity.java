/*
 * Immutable value naming a device, an interface, or a device and interface pair, used as the unit
 * that entity filters produce and intersect. At least one part must be present, and a blank
 * interface name is stored as null, so equality and hashing treat blank and missing names alike.
 */
package com.melritix.lanet.commons.core.flexsearch.filter;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class FlexFilterEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DeviceSerial deviceSerial;
    private final String interfaceName;

    public FlexFilterEntity(DeviceSerial deviceSerial) {
        this(deviceSerial, null);
    }

    public FlexFilterEntity(String interfaceName) {
        this(null, interfaceName);
    }

    /**
     * For example, (serial, "  ") keeps the serial with a null interface, while (null, "  ") or
     * (null, null) throws IllegalArgumentException.
     */
    public FlexFilterEntity(DeviceSerial deviceSerial, String interfaceName) {
        if (deviceSerial == null && (interfaceName == null || interfaceName.trim().isEmpty())) {
            throw new IllegalArgumentException("Device serial and interface name cannot be both null or empty.");
        }

        this.deviceSerial = deviceSerial;
        // The original untrimmed name is kept when it is not blank; only blank names become null.
        this.interfaceName = (interfaceName != null && !interfaceName.trim().isEmpty() ? interfaceName : null);
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * Null-safe comparison of both parts, so a device-only entity never equals a pair with the
     * same device.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FlexFilterEntity that = (FlexFilterEntity) o;
        return Objects.equals(deviceSerial, that.deviceSerial) &&
                Objects.equals(interfaceName, that.interfaceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceSerial, interfaceName);
    }

    @Override
    public String toString() {
        return "FlexFilterEntity [deviceSerial=" + deviceSerial + ", interfaceName=" + interfaceName + "]";
    }

}
