/*
 * Immutable value for one interface of one device: its serial, ifIndex, description and physical
 * MAC address. Equality covers all four fields, which lets the cache's sets drop exact duplicates
 * and find the exact entry to remove from its MAC sets.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import net.jcip.annotations.Immutable;

@Immutable
public class DeviceInterfaceEntry {

    private final DeviceSerial deviceSerial;
    private final long ifIndex;
    private final String ifDesc;
    private final MacAddress ifPhysAddress;

    /**
     * Rejects a null serial or MAC and an empty description through ValidationUtils; ifIndex is
     * not range-checked.
     */
    public DeviceInterfaceEntry(DeviceSerial deviceSerial,
                                long ifIndex,
                                String ifDesc,
                                MacAddress ifPhysAddress) {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(ifDesc);
        ValidationUtils.checkNull(ifPhysAddress);

        this.deviceSerial = deviceSerial;
        this.ifIndex = ifIndex;
        this.ifDesc = ifDesc;
        this.ifPhysAddress = ifPhysAddress;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public long getIfIndex() {
        return ifIndex;
    }

    public String getIfDesc() {
        return ifDesc;
    }

    public MacAddress getIfPhysAddress() {
        return ifPhysAddress;
    }

    @Override
    public String toString() {
        return "DeviceInterfaceEntry[" +
                "deviceSerial=" + getDeviceSerial().getSerialString() +
                ", ifIndex=" + getIfIndex() +
                ", ifDesc=" + getIfDesc() +
                ", ifPhysAddress=" + getIfPhysAddress().format(MacAddress.Format.DASH) +
                "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final DeviceInterfaceEntry other = (DeviceInterfaceEntry) obj;

        // All four fields must match, so two entries with the same ifIndex but different
        // descriptions are different set members.
        return (getDeviceSerial().equals(other.getDeviceSerial())
                && getIfIndex() == other.getIfIndex()
                && getIfDesc().equals(other.getIfDesc())
                && getIfPhysAddress().equals(other.getIfPhysAddress()));
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 17 * hash + (this.deviceSerial != null ? this.deviceSerial.hashCode() : 0);
        // Folds the high 32 bits of the long into the low 32 bits; for ifIndex 5 the high half is
        // zero, so this step adds 5.
        hash = 17 * hash + (int) (this.ifIndex ^ (this.ifIndex >>> 32));
        hash = 17 * hash + (this.ifDesc != null ? this.ifDesc.hashCode() : 0);
        hash = 17 * hash + (this.ifPhysAddress != null ? this.ifPhysAddress.hashCode() : 0);
        return hash;
    }

}
