/*
 * Represents an immutable, serializable forwarding record for a MAC address learned on a VLAN and
 * sent out through a given interface, with a status of the type nested in
 * MacAddressForwardingEntry. The constructor null-checks the three object fields; the VLAN index
 * is a primitive short stored as given. The device serial and interface index id are read through
 * the stored FullInterfaceId, and isForwarding is judged from that interface's index alone. equals
 * and hashCode cover all four fields.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.FullInterfaceId;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class FullMacAddressForwardingEntry implements Serializable {
    /**
     * Stored unchecked, so any short value is accepted, including zero or a negative number.
     */
    private final short vlanIndex;
    private final MacAddress macAddress;
    private final FullInterfaceId forwardingInterfaceId;
    private final MacAddressForwardingEntry.ForwardingEntryStatus forwardingStatus;

    /**
     * Stores the three object arguments by reference after the null checks; no copies are made.
     */
    public FullMacAddressForwardingEntry(final short vlanIndex, final MacAddress macAddress, final FullInterfaceId forwardingInterfaceId, final MacAddressForwardingEntry.ForwardingEntryStatus forwardingStatus) {
        ValidationUtils.checkNull(macAddress);
        ValidationUtils.checkNull(forwardingInterfaceId);
        ValidationUtils.checkNull(forwardingStatus);
        this.vlanIndex = vlanIndex;
        this.macAddress = macAddress;
        this.forwardingInterfaceId = forwardingInterfaceId;
        this.forwardingStatus = forwardingStatus;
    }

    /**
     * @return VLAN index
     */
    public short getVlanIndex() {
        return this.vlanIndex;
    }

    /**
     * @return MAC address
     */
    public MacAddress getMacAddress() {
        return this.macAddress;
    }

    /**
     * @return Device serial identifier (shortcut for getForwardingInterfaceId().getDeviceSerial())
     */
    public DeviceSerial getDeviceSerial() {
        return getForwardingInterfaceId().getDeviceSerial();
    }

    /**
     * @return Full Interface identifier
     */
    public FullInterfaceId getForwardingInterfaceId() {
        return this.forwardingInterfaceId;
    }

    /**
     * @return Interface index identifier
     */
    public InterfaceIndexId getForwardingInterfaceIndexId() {
        return getForwardingInterfaceId().getInterfaceIndexId();
    }

    /**
     * @return ForwardingEntryStatus instance
     */
    public MacAddressForwardingEntry.ForwardingEntryStatus getForwardingStatus() {
        return this.forwardingStatus;
    }

    /**
     * @return true if the forwarding interface index is positive
     */
    public boolean isForwarding() {
        // Looks only at the interface index, never at forwardingStatus: index 5 gives true, index
        // 0 or any negative index gives false.
        return getForwardingInterfaceId().getInterfaceIndex() > 0;
    }

    @Override
    public String toString() {
        // The MAC is printed with its own toString here, not with an explicit format as in the
        // other entry classes.
        return getClass().getSimpleName() + "[vlanIndex=" + getVlanIndex() + ", macAddress=" + getMacAddress() + ", forwardingInterfaceId=" + getForwardingInterfaceId()
                + ", forwardingStatus=" + getForwardingStatus() + "]";
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match, so a subclass instance is never equal to an instance of this class.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final FullMacAddressForwardingEntry other = (FullMacAddressForwardingEntry) obj;
        // vlanIndex is compared as a primitive; the status and the other object fields are
        // compared with equals.
        return (getVlanIndex() == other.getVlanIndex()) && getMacAddress().equals(other.getMacAddress()) && getForwardingInterfaceId().equals(other.getForwardingInterfaceId())
                && getForwardingStatus().equals(other.getForwardingStatus());
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The short widens to int keeping its sign: vlanIndex 10 gives 79*7 + 10 = 563 after this
        // step, while vlanIndex -1 gives 552.
        hash = 79 * hash + this.vlanIndex;
        // Objects.hashCode gives 0 for null, so these steps would not throw even on a null field.
        hash = 79 * hash + Objects.hashCode(this.macAddress);
        hash = 79 * hash + Objects.hashCode(this.forwardingInterfaceId);
        hash = 79 * hash + Objects.hashCode(this.forwardingStatus);
        return hash;
    }
}
