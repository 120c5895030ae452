/*
 * Identifies a device interface by device id, interface index and interface name together. Serial,
 * host and system name are read through the held DeviceId. It derives lighter keys on demand: an
 * InterfaceId from serial and name, and an InterfaceIndexId from serial and index. Each derived
 * key is built on first request and then reused.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Class with all fields to uniquely identify a device interface:<br>
 * <ul>
 *   <li>systemName</li>
 *   <li>ifIndex</li>
 *   <li>ifName</li>
 * </ul>
 */
@Immutable
public class FullInterfaceId implements Serializable {

    private final DeviceId deviceId;
    private final long interfaceIndex;
    private final String interfaceName;

    /**
     * Lazily filled caches; volatile makes a value written by one thread visible to others, though
     * two threads calling first at once may each build one.
     */
    private volatile InterfaceId interfaceId = null;
    private volatile InterfaceIndexId interfaceIndexId = null;

    public FullInterfaceId(DeviceSerial deviceSerial, String systemName, long interfaceIndex, String interfaceName) {
        // Only the names are checked here; the serial is handed to the DeviceId constructor as
        // given.
        ValidationUtils.checkEmptyString(systemName);
        ValidationUtils.checkEmptyString(interfaceName);

        this.deviceId = new DeviceId(deviceSerial, systemName);
        this.interfaceIndex = interfaceIndex;
        this.interfaceName = interfaceName;
    }

    public FullInterfaceId(DeviceId deviceId, long interfaceIndex, String interfaceName) {
        ValidationUtils.checkNull(deviceId);
        ValidationUtils.checkEmptyString(interfaceName);

        this.deviceId = deviceId;
        this.interfaceIndex = interfaceIndex;
        this.interfaceName = interfaceName;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceId.getDeviceSerial();
    }

    public String getHostName() {
        return deviceId.getHostName();
    }

    public String getSystemName() {
        return deviceId.getSystemName();
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    public long getInterfaceIndex() {
        return interfaceIndex;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    /**
     * Built from serial and name only, so the index plays no part in this key.
     */
    public InterfaceId getInterfaceId() {
        if (interfaceId == null) {
            interfaceId = new InterfaceId(getDeviceSerial(), getInterfaceName());
        }
        return interfaceId;
    }

    public InterfaceIndexId getInterfaceIndexId() {
        if (interfaceIndexId == null) {
            interfaceIndexId = new InterfaceIndexId(getDeviceSerial(), getInterfaceIndex());
        }
        return interfaceIndexId;
    }

    /**
     * Goes through getInterfaceId, so it fills that cache as a side effect.
     */
    public String getAbbreviatedInterfaceName() {
        return getInterfaceId().getAbbreviatedInterfaceName();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final FullInterfaceId other = (FullInterfaceId) obj;
        // The cached keys take no part; all three identifying fields must match.
        return getDeviceId().equals(other.getDeviceId()) && (getInterfaceIndex() == other.getInterfaceIndex()) && getInterfaceName().equals(other.getInterfaceName());
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 97 * hash + (this.deviceId != null ? this.deviceId.hashCode() : 0);
        // Folds the long index into an int by XOR of its two halves; an index of 5 contributes 5.
        hash = 97 * hash + (int) (this.interfaceIndex ^ (this.interfaceIndex >>> 32));
        hash = 97 * hash + (this.interfaceName != null ? this.interfaceName.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Calls getAbbreviatedInterfaceName, so printing also creates the cached InterfaceId.
        return "FullInterfaceId[" + "deviceId=" + getDeviceId() + ", interfaceIndex=" + getInterfaceIndex() + ", interfaceName=" + getInterfaceName() + ", abbreviatedInterfaceName=" + getAbbreviatedInterfaceName() + ']';
    }
}
