/*
 * Records an immutable, serializable mapping of one IP address to one MAC address as seen on a
 * given interface, tagged with a MibMappingType. The single constructor runs
 * ValidationUtils.checkNull on all four fields and stores the references as given; after that the
 * fields are only read. The interface id and interface index id are derived from the stored
 * FullInterfaceId on each call. equals and hashCode cover all four fields, and toString prints the
 * IP in compressed-zero form and the MAC in dash form.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.MibMappingType;
import com.melritix.lanet.commons.domain.device.FullInterfaceId;
import com.melritix.lanet.commons.domain.device.InterfaceIndexId;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * IP to MAC mapping entry
 */
@Immutable
public class FullIpToMacMappingEntry implements Serializable {
    private final IpAddress ipAddress;
    private final MacAddress macAddress;
    private final FullInterfaceId interfaceId;
    /**
     * Compared by reference in equals, not through equals.
     */
    private final MibMappingType type;

    public FullIpToMacMappingEntry(final IpAddress ipAddress, final MacAddress macAddress, final FullInterfaceId interfaceId, final MibMappingType type) {
        ValidationUtils.checkNull(ipAddress);
        ValidationUtils.checkNull(macAddress);
        ValidationUtils.checkNull(interfaceId);
        ValidationUtils.checkNull(type);
        this.ipAddress = ipAddress;
        this.macAddress = macAddress;
        this.interfaceId = interfaceId;
        this.type = type;
    }

    /**
     * @return IP address
     */
    public IpAddress getIpAddress() {
        return this.ipAddress;
    }

    /**
     * @return MAC address
     */
    public MacAddress getMacAddress() {
        return this.macAddress;
    }

    /**
     * @return Full interface id
     */
    public FullInterfaceId getFullInterfaceId() {
        return this.interfaceId;
    }

    /**
     * @return Interface id
     */
    public InterfaceId getInterfaceId() {
        // Neither this nor getInterfaceIndexId is cached; each call asks the stored
        // FullInterfaceId again.
        return getFullInterfaceId().getInterfaceId();
    }

    /**
     * @return Interface index id
     */
    public InterfaceIndexId getInterfaceIndexId() {
        return getFullInterfaceId().getInterfaceIndexId();
    }

    /**
     * @return MIB mapping type
     */
    public MibMappingType getType() {
        return this.type;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact class match, so instances of a subclass never equal instances of this class.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final FullIpToMacMappingEntry other = (FullIpToMacMappingEntry) obj;
        // The IP, MAC and interface id are compared with equals, but type uses ==, so two entries
        // match only when they hold the identical MibMappingType instance.
        return getIpAddress().equals(other.getIpAddress()) && getMacAddress().equals(other.getMacAddress()) && getFullInterfaceId().equals(other.getFullInterfaceId())
                && getType() == other.getType();
    }

    @Override
    public int hashCode() {
        // With field hashes a, b, c, d this yields 5*29^4 + 29^3*a + 29^2*b + 29*c + d = 3536405 +
        // 24389a + 841b + 29c + d, in wrapping int arithmetic.
        int hash = 5;
        hash = 29 * hash + ((this.ipAddress != null) ? this.ipAddress.hashCode() : 0);
        hash = 29 * hash + ((this.macAddress != null) ? this.macAddress.hashCode() : 0);
        hash = 29 * hash + ((this.getFullInterfaceId() != null) ? this.getFullInterfaceId().hashCode() : 0);
        hash = 29 * hash + ((this.type != null) ? this.type.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        // The prefix is a fixed literal, not the runtime class name; the IP and MAC use explicit
        // formats, while the interface id and type rely on their own toString.
        return "IpToMacMappingEntry[ipAddress=" + this.ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + ", macAddress=" + this.macAddress.format(MacAddress.Format.DASH)
                + ", fullInterfaceId=" + getFullInterfaceId() + ", type=" + getType() + "]";
    }

}
