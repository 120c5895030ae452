/*
 * Immutable value for one IP-to-MAC pairing, together with the interface index it was seen on and
 * its mapping type. Equality and hash cover all four fields, which lets IpToMacAddressCache use
 * entries as map keys and set members and treat a repeated report as the same entry.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.MibMappingType;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class IpToMacMappingEntry implements Serializable {

    private final IpAddress ipAddress;
    private final MacAddress macAddress;
    private final InterfaceIndexId interfaceIndexId;
    private final MibMappingType type;

    /**
     * Every argument goes through ValidationUtils.checkNull before being stored; because all four
     * fields feed equals, two reports that differ only in interface index or type count as
     * distinct entries.
     */
    public IpToMacMappingEntry(IpAddress ipAddress, MacAddress macAddress, InterfaceIndexId interfaceIndexId, MibMappingType type) {
        ValidationUtils.checkNull(ipAddress);
        ValidationUtils.checkNull(macAddress);
        ValidationUtils.checkNull(interfaceIndexId);
        ValidationUtils.checkNull(type);

        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.interfaceIndexId = interfaceIndexId;
        this.type = type;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public MacAddress getMacAddress() {
        return macAddress;
    }

    public InterfaceIndexId getInterfaceIndexId() {
        return interfaceIndexId;
    }

    public MibMappingType getType() {
        return type;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain entry.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final IpToMacMappingEntry other = (IpToMacMappingEntry) obj;

        // The type is compared by reference with ==, while the other three fields use equals.
        return (this.getIpAddress().equals(other.getIpAddress())) && (this.getMacAddress().equals(other.getMacAddress()))
            && (this.getInterfaceIndexId().equals(other.getInterfaceIndexId())) && (this.getType() == other.getType());
    }

    @Override
    public int hashCode() {
        // Starts at 5 and folds in each field as 29 * hash + fieldHash, so the same values in a
        // different field order give a different hash; it uses the same four fields as equals.
        int hash = 5;
        hash = 29 * hash + (ipAddress != null ? ipAddress.hashCode() : 0);
        hash = 29 * hash + (macAddress != null ? macAddress.hashCode() : 0);
        hash = 29 * hash + (interfaceIndexId != null ? interfaceIndexId.hashCode() : 0);
        hash = 29 * hash + (type != null ? type.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // Formats the IP in zero-compressed style and the MAC with dashes instead of relying on
        // those types' own toString.
        return "IpToMacMappingEntry["
            + "ipAddress=" + ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS)
            + ", macAddress=" + macAddress.format(MacAddress.Format.DASH)
            + ", interfaceIndexId=" + interfaceIndexId
            + ", type=" + getType()
            + "]";
    }
}
