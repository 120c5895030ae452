/*
 * Holds one interface's IPv4 address, subnet mask, interface index and whether the address is
 * virtual, as a value object whose fields are set once in the constructor and never changed
 * afterwards. InterfaceIpAddressParser builds these and keys them by their ifIndex.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class ImmutableInterfaceIpAddressProperties {

    private final int ifIndex;

    private final Ipv4Address address;

    private final Ipv4Address subnetMask;

    private final boolean isVirtual;

    public ImmutableInterfaceIpAddressProperties(int ifIndex, Ipv4Address address, Ipv4Address subnetMask, boolean isVirtual) {
        this.ifIndex = ifIndex;
        this.address = address;
        this.subnetMask = subnetMask;
        this.isVirtual = isVirtual;
    }

    public int getIfIndex() {
        return ifIndex;
    }

    public Ipv4Address getAddress() {
        return address;
    }

    public Ipv4Address getSubnetMask() {
        return subnetMask;
    }

    public boolean isVirtual() {
        return isVirtual;
    }

    /**
     * Equality and hashing both use all four fields, so two instances with the same index,
     * address, mask and virtual flag are interchangeable as map keys or set members.
     */
    @Override
    public int hashCode() {
        return Objects.hash(ifIndex, address, subnetMask, isVirtual);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // base instance, even when every field matches.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ImmutableInterfaceIpAddressProperties other = (ImmutableInterfaceIpAddressProperties) obj;
        return
                Objects.equals(ifIndex, other.ifIndex) &&
                Objects.equals(address, other.address) &&
                Objects.equals(subnetMask, other.subnetMask) &&
                Objects.equals(isVirtual, other.isVirtual);
    }
}
