/*
 * Identifies one interface on one device by combining three identifiers built from the same device
 * serial: a device id (serial plus system name), an interface id (serial plus interface name) and
 * an interface index id (serial plus numeric index). The getters delegate to these parts. The hash
 * code is computed once at construction, because every field is final.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.io.Serializable;
import java.util.Objects;

public class DeviceInterfaceId implements Serializable {
    private final DeviceId deviceId;
    private final InterfaceId interfaceId;
    private final InterfaceIndexId interfaceIndexId;
    /**
     * Cached result of generateHashCode. This is valid because the three component fields are
     * final and set before the cache is filled.
     */
    private final int hashCode;

    public DeviceInterfaceId(final DeviceSerial deviceSerial, final String deviceSystemName,
            final String interfaceName, final long interfaceIndex) {
        // Only the system name is checked here. The serial and interface name go straight into the
        // component constructors.
        ValidationUtils.checkNull(deviceSystemName);
        this.deviceId = new DeviceId(deviceSerial, deviceSystemName);
        this.interfaceId = new InterfaceId(deviceSerial, interfaceName);
        this.interfaceIndexId = new InterfaceIndexId(deviceSerial, interfaceIndex);
        // Must run after all three components are assigned, since generateHashCode reads them.
        // Calling it earlier would hash null fields.
        this.hashCode = generateHashCode();
    }

    public String getDeviceHostName() {
        return this.deviceId.getHostName();
    }

    public String getDeviceSystemName() {
        return this.deviceId.getSystemName();
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    /**
     * Read from interfaceId. All three components receive the same serial, so any of them would
     * give the same value.
     */
    public DeviceSerial getDeviceSerial() {
        return interfaceId.getDeviceSerial();
    }

    public InterfaceId getInterfaceId() {
        return interfaceId;
    }

    public InterfaceIndexId getInterfaceIndexId() {
        return interfaceIndexId;
    }

    public long getInterfaceIndex() {
        return interfaceIndexId.getInterfaceIndex();
    }

    public String getInterfaceName() {
        return interfaceId.getInterfaceName();
    }

    public String getAbbreviatedInterfaceName() {
        return interfaceId.getAbbreviatedInterfaceName();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass comparison: a subclass instance is never equal to a DeviceInterfaceId.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final DeviceInterfaceId other = (DeviceInterfaceId) obj;
        // Equality uses the interface id, the index id and the device system name. deviceId itself
        // is not compared, although it is hashed.
        return this.getInterfaceId().equals(other.getInterfaceId())
                && this.getInterfaceIndexId().equals(other.getInterfaceIndexId())
                && this.getDeviceSystemName().equals(other.getDeviceSystemName());
    }

    /**
     * Standard 31-style accumulation with seed 5 and multiplier 47. Each component's position
     * changes its weight, so swapping values between fields changes the result.
     */
    private int generateHashCode() {
        int hash = 5;
        hash = 47 * hash + Objects.hashCode(this.deviceId);
        hash = 47 * hash + Objects.hashCode(this.interfaceId);
        hash = 47 * hash + Objects.hashCode(this.interfaceIndexId);
        return hash;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        return "DeviceInterfaceId[deviceSerial=" + this.getInterfaceId().getDeviceSerial().getSerialString()
                + ", deviceSystemName=" + this.getDeviceSystemName() + ", deviceHostName=" + this.getDeviceHostName()
                + ", interfaceName=" + this.getInterfaceId().getInterfaceName() + ", interfaceIndex="
                + this.getInterfaceIndexId().getInterfaceIndex()
                + "]";
    }
}
