/*
 * Links an IP address and a FullInterfaceId with the set of MAC addresses ARP associates with that
 * IP and an optional VLAN index, as an immutable, serializable result. The constructor null-checks
 * the IP and interface id, copies the MAC set into a private read-only set so later changes to the
 * caller's set do not show through, and turns a null set into an empty one. The VLAN index may be
 * null. equals and hashCode cover all four fields, and toString lists the MACs in dot format in
 * stored order.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.device.FullInterfaceId;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Result linking an IP address to an interface, its ARP MAC addresses and a VLAN index
 */
@Immutable
public class IpMacPortResult implements Serializable {
    private final IpAddress ipAddress;
    private final FullInterfaceId interfaceId;
    /**
     * Never null after construction: it is either the empty set or an unmodifiable wrapper around
     * a private copy.
     */
    private final Set<MacAddress> arpMacAddresses;
    /**
     * Boxed so that null can be stored; the constructor accepts null here without any check.
     */
    private final Short vlanIndex;

    public IpMacPortResult(final IpAddress ipAddress, final FullInterfaceId interfaceId, final Set<MacAddress> arpMacAddresses, final Short vlanIndex) {
        ValidationUtils.checkNull(ipAddress);
        ValidationUtils.checkNull(interfaceId);
        this.ipAddress = ipAddress;
        this.interfaceId = interfaceId;
        // Replaces null with the empty set, so getArpMacAddresses and toString can iterate without
        // a null check.
        if (arpMacAddresses == null) {
            this.arpMacAddresses = Collections.emptySet();
        } else {
            // The LinkedHashSet copy detaches the result from the caller's set and keeps the
            // caller's iteration order; duplicates by MacAddress.equals collapse into one element.
            this.arpMacAddresses = Collections.unmodifiableSet(new LinkedHashSet<MacAddress>(arpMacAddresses));
        }
        this.vlanIndex = vlanIndex;
    }

    /**
     * @return IP address
     */
    public IpAddress getIpAddress() {
        return this.ipAddress;
    }

    /**
     * @return Interface id
     */
    public FullInterfaceId getInterfaceId() {
        return this.interfaceId;
    }

    /**
     * @return MAC addresses
     */
    public Set<MacAddress> getArpMacAddresses() {
        // Returns the read-only set itself, so add or remove calls on it throw
        // UnsupportedOperationException.
        return this.arpMacAddresses;
    }

    /**
     * @return VLAN index
     */
    public Short getVlanIndex() {
        return this.vlanIndex;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final IpMacPortResult other = (IpMacPortResult) obj;
        // Set equality ignores order, so MACs supplied in a different order still compare equal;
        // Objects.equals lets a null vlanIndex match only another null.
        return getIpAddress().equals(other.getIpAddress()) && getInterfaceId().equals(other.getInterfaceId()) && getArpMacAddresses().equals(other.getArpMacAddresses())
                && Objects.equals(getVlanIndex(), other.getVlanIndex());
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 59 * hash + ((this.ipAddress != null) ? this.ipAddress.hashCode() : 0);
        hash = 59 * hash + ((this.interfaceId != null) ? this.interfaceId.hashCode() : 0);
        // Set hashCode sums its element hashes, so it does not depend on order and stays
        // consistent with the set comparison in equals.
        hash = 59 * hash + ((this.arpMacAddresses != null) ? this.arpMacAddresses.hashCode() : 0);
        hash = 59 * hash + ((this.vlanIndex != null) ? this.vlanIndex.hashCode() : 0);
        return hash;
    }

    @Override
    public String toString() {
        final StringBuilder string = new StringBuilder("IpMacPortResult[ipAddress=");
        string.append(getIpAddress().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS));
        string.append(", interfaceId=").append(getInterfaceId());
        string.append(", arpMacAddresses=(");
        // Appends ", " only when another MAC follows: two MACs print as (m1, m2), one as (m1), and
        // an empty set as ().
        final Iterator<MacAddress> iterator = arpMacAddresses.iterator();
        while (iterator.hasNext()) {
            string.append(iterator.next().format(MacAddress.Format.DOT));
            if (iterator.hasNext()) {
                string.append(", ");
            }
        }
        // A null vlanIndex is appended as the text null.
        string.append("), vlanIndex=").append(getVlanIndex());
        string.append("]");
        return string.toString();
    }
}
