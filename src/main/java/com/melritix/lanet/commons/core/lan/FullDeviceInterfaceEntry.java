/*
 * Holds an immutable, serializable pairing of one interface's identity, a FullInterfaceId, with
 * its physical MAC address. Each of the three constructors ends with the same two fields, built
 * from raw parts (serial, system name, index, description), from a DeviceId plus index and
 * description, or from a ready FullInterfaceId. Every identity getter reads through the stored
 * FullInterfaceId, so the entry keeps no separate copy of serial, name or index. Equality and
 * hashing use both fields.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.FullInterfaceId;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class FullDeviceInterfaceEntry implements Serializable {
    /**
     * Single source of all identity data; the serial, name, index and id getters below derive
     * their results from this object on each call.
     */
    private final FullInterfaceId fullInterfaceId;
    /**
     * Each constructor passes this value to ValidationUtils.checkNull before assigning it.
     */
    private final MacAddress ifPhysAddress;

    /**
     * Builds the FullInterfaceId from four parts; systemName and ifDesc go through the
     * empty-string check, while ifIndex is a primitive passed on with no range check.
     */
    public FullDeviceInterfaceEntry(final DeviceSerial deviceSerial, final String systemName, final long ifIndex, final String ifDesc, final MacAddress ifPhysAddress) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(systemName);
        ValidationUtils.checkEmptyString(ifDesc);
        ValidationUtils.checkNull(ifPhysAddress);
        this.fullInterfaceId = new FullInterfaceId(deviceSerial, systemName, ifIndex, ifDesc);
        this.ifPhysAddress = ifPhysAddress;
    }

    /**
     * Takes a DeviceId in place of serial plus system name, so no system name is checked here;
     * getSystemName then returns whatever the FullInterfaceId built from the device id provides.
     */
    public FullDeviceInterfaceEntry(final DeviceId deviceId, final long ifIndex, final String ifDesc, final MacAddress ifPhysAddress) {
        ValidationUtils.checkNull(deviceId);
        ValidationUtils.checkEmptyString(ifDesc);
        ValidationUtils.checkNull(ifPhysAddress);
        this.fullInterfaceId = new FullInterfaceId(deviceId, ifIndex, ifDesc);
        this.ifPhysAddress = ifPhysAddress;
    }

    /**
     * Stores the given FullInterfaceId reference as is instead of building a new one.
     */
    public FullDeviceInterfaceEntry(final FullInterfaceId fullInterfaceId, final MacAddress ifPhysAddress) {
        ValidationUtils.checkNull(fullInterfaceId);
        ValidationUtils.checkNull(ifPhysAddress);
        this.fullInterfaceId = fullInterfaceId;
        this.ifPhysAddress = ifPhysAddress;
    }

    public DeviceSerial getDeviceSerial() {
        return getFullInterfaceId().getDeviceSerial();
    }

    public String getSystemName() {
        return getFullInterfaceId().getSystemName();
    }

    public long getIfIndex() {
        return getFullInterfaceId().getInterfaceIndex();
    }

    public String getIfDesc() {
        // The interface name of the id corresponds to the ifDesc argument taken by the first two
        // constructors.
        return getFullInterfaceId().getInterfaceName();
    }

    public DeviceId getDeviceId() {
        return getFullInterfaceId().getDeviceId();
    }

    public InterfaceId getInterfaceId() {
        return getFullInterfaceId().getInterfaceId();
    }

    public InterfaceIndexId getInterfaceIndexId() {
        return getFullInterfaceId().getInterfaceIndexId();
    }

    public FullInterfaceId getFullInterfaceId() {
        return fullInterfaceId;
    }

    public MacAddress getIfPhysAddress() {
        return ifPhysAddress;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Requiring the exact runtime class means a subclass instance never equals a base
        // instance, which keeps equals symmetric.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final FullDeviceInterfaceEntry other = (FullDeviceInterfaceEntry) obj;
        return getFullInterfaceId().equals(other.getFullInterfaceId()) && getIfPhysAddress().equals(other.getIfPhysAddress());
    }

    @Override
    public int hashCode() {
        // With field hashes a and b the result is 37*(37*7 + a) + b = 9583 + 37a + b, computed in
        // int arithmetic that wraps on overflow.
        int hash = 7;
        hash = 37 * hash + Objects.hashCode(this.fullInterfaceId);
        hash = 37 * hash + Objects.hashCode(this.ifPhysAddress);
        return hash;
    }

    @Override
    public String toString() {
        // Uses the runtime simple class name, so a subclass prints its own name.
        return getClass().getSimpleName() + "[fullInterfaceId=" + getFullInterfaceId() + ", ifPhysAddress=" + getIfPhysAddress() + "]";
    }
}
