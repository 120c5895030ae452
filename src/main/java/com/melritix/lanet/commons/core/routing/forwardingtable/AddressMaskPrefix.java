package com.melritix.lanet.commons.core.routing.forwardingtable;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents an IP address mask where the most significant bits start with contiguous ones, followed by zeros
 */
@Immutable
public final class AddressMaskPrefix implements Serializable {
    private final Ipv4Address address;

    private final Ipv4Address mask;

    /**
     * Creates a new instance. If you already have a netmask, use {@link #AddressMaskPrefix(Ipv4Address, Ipv4Address)}
     * instead.
     *
     * @param address       the address; cannot be null
     * @param maskBitCount the length of the subnet mask in bits; must be between 0 and 32
     */
    public AddressMaskPrefix(Ipv4Address address, int maskBitCount) {
        if (address == null) {
            throw new IllegalArgumentException("networkAddress is null");
        }
        if (maskBitCount < 0 || maskBitCount > 32) {
            throw new IllegalArgumentException("subnet mask bit count out of range: " + maskBitCount);
        }

        final Ipv4Address subnetMask;
        if (maskBitCount == 0) {
            // We have to take special care of maskBitCount = 0 since all shifts are done mod 32 for integers
            subnetMask = new Ipv4Address(0);
        } else {
            subnetMask = new Ipv4Address(Integer.MIN_VALUE >> (maskBitCount - 1));
        }

        this.address = address;
        this.mask = subnetMask;
    }

    /**
     * Creates a new instance.
     *
     * @param networkAddress the address; cannot be null
     * @param subnetMask     the subnet mask; cannot be null
     */
    public AddressMaskPrefix(Ipv4Address networkAddress, Ipv4Address subnetMask) {
        if (networkAddress == null) {
            throw new IllegalArgumentException("networkAddress is null");
        }
        if (subnetMask == null) {
            throw new IllegalArgumentException("subnetMask is null");
        }
        this.address = networkAddress;
        // Any mask is accepted as given. getSubnetMaskBitCount counts set bits, which equals the
        // prefix length only for contiguous masks.
        this.mask = subnetMask;
    }

    /**
     * Returns the address.
     *
     * @return the address
     */
    public Ipv4Address getAddress() {
        return address;
    }

    /**
     * Returns the subnet mask.
     *
     * @return the subnet mask
     */
    public Ipv4Address getMask() {
        return this.mask;
    }

    /**
     * Returns the subnet mask length in bits.
     *
     * @return the subnet mask length in bits
     */
    public int getSubnetMaskBitCount() {
        return Integer.bitCount(mask.getValue());
    }

    /**
     * @param subjectAddress bigendian
     * @return true iff the subjectAddress is in the specified prefix
     */
    public boolean containsAddress(Ipv4Address subjectAddress) {
        int subnet = address.getValue() & mask.getValue();
        int subjectSubnet = subjectAddress.getValue() & mask.getValue();
        return subnet == subjectSubnet;
    }

    public static AddressMaskPrefix forAddressAndMask(Ipv4Address address, Ipv4Address mask) {
        int subnet = address.getValue() & mask.getValue();
        return new AddressMaskPrefix(new Ipv4Address(subnet), mask);
    }

    /**
     * Formats this prefix as a dotted IP address followed by a slash followed by the subnet mask
     * bit count.
     *
     * @return the formatted prefix; never null
     */
    public String format() {
        return String.format("%s/%s", address.format(), getSubnetMaskBitCount());
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "AddressMaskPrefix[" + format() + "]";
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof AddressMaskPrefix)) {
            return false;
        }

        AddressMaskPrefix other = (AddressMaskPrefix) o;
        return Objects.equals(address, other.address) &&
            Objects.equals(mask, other.mask);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal prefixes share a hash code.
        return Objects.hashCode(address) ^ Objects.hashCode(mask);
    }
}
