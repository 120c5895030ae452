/*
 * Represents an immutable IPv4 network as a network address plus a mask whose ones form one run
 * from the top bit, built either from a prefix length or from a mask address. Both constructors
 * reject a network address with any bit set outside the mask. The static getSafeNetworkAddress
 * helpers and forAddressAndMask clear such bits first, so their result can be passed to a
 * constructor. The hash is fixed at construction and the CIDR text is built on first use and
 * cached, so instances can serve as map keys and sort by network address, then mask.
 */
package com.melritix.lanet.common.domain.ip;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class Ipv4Subnet implements Serializable, Comparable<Ipv4Subnet> {
    private final Ipv4Address networkAddress;
    private final Ipv4Address subnetMask;

    /**
     * Filled lazily by format; volatile so a string built by one thread is visible to others, and
     * concurrent first calls just build equal strings.
     */
    private volatile String subnetString;

    /**
     * Computed once from the same two final fields that equals compares, so equal subnets always
     * share this value.
     */
    private final int hashCode;

    public Ipv4Subnet(Ipv4Address networkAddress, int subnetMaskBitCount) {
        if (networkAddress == null) {
            throw new IllegalArgumentException("networkAddress is null");
        }

        if (subnetMaskBitCount < 0 || subnetMaskBitCount > 32) {
            throw new IllegalArgumentException("subnet mask bit count out of range: " + subnetMaskBitCount);
        }

        Ipv4Address subnetMask;

        if (subnetMaskBitCount > 0) {
            // Arithmetic right shift copies the sign bit, so bit count n gives n leading ones: 24
            // shifts 0x80000000 by 23 to 0xFFFFFF00, and 32 shifts by 31 to 0xFFFFFFFF.
            subnetMask = new Ipv4Address(Integer.MIN_VALUE >> (subnetMaskBitCount - 1));

            // Any network address bit where the mask is zero is a host bit; with mask 0xFFFFFF00,
            // an address whose low byte is 0x05 fails here.
            if ((networkAddress.getValue() & ~subnetMask.getValue()) != 0) {
                throw new IllegalArgumentException(String.format(
                        "network address and subnet mask overlap: %s/%s",
                        networkAddress.format(),
                        subnetMask.format()
                ));
            }
        } else {
            // A zero prefix is handled apart because a shift by -1 acts as a shift by 31 and would
            // give all ones; the empty mask makes the subnet cover every address.
            subnetMask = new Ipv4Address(0);
        }

        this.networkAddress = networkAddress;
        this.subnetMask = subnetMask;

        hashCode = Objects.hashCode(this.networkAddress) ^ Objects.hashCode(this.subnetMask);
    }

    public Ipv4Subnet(Ipv4Address networkAddress, Ipv4Address subnetMask) {
        if (networkAddress == null) {
            throw new IllegalArgumentException("networkAddress is null");
        }

        if (subnetMask == null) {
            throw new IllegalArgumentException("subnetMask is null");
        }

        // Guards against masks such as 0xFF00FF00 whose ones are not one unbroken run from the top
        // bit.
        if (!isValidSubnetMask(subnetMask)) {
            throw new IllegalArgumentException("not a valid subnet mask: " + subnetMask.format());
        }

        if ((networkAddress.getValue() & (~subnetMask.getValue())) != 0) {
            throw new IllegalArgumentException(String.format(
                    "network address and subnet mask overlap: %s/%s",
                    networkAddress.format(),
                    subnetMask.format()
            ));
        }

        this.networkAddress = networkAddress;
        this.subnetMask = subnetMask;

        hashCode = this.networkAddress.hashCode() ^ this.subnetMask.hashCode();
    }

    private static boolean isValidSubnetMask(Ipv4Address address) {
        int value = address.getValue();

        int leadingZeroes = Integer.numberOfLeadingZeros(value);
        int trailingZeroes = Integer.numberOfTrailingZeros(value);
        int bits = Integer.bitCount(value);

        // Accepts zero, or a value whose top bit is set and whose set bits plus trailing zeros
        // fill all 32 bits: 0xFFFFFF00 has 24 bits and 8 trailing zeros and passes, while
        // 0xFF00FF00 has 16 and 8 and fails.
        return value == 0 || (leadingZeroes == 0 && bits > 0 && bits + trailingZeroes == 32);
    }

    public static Ipv4Address getSafeNetworkAddress(Ipv4Address networkAddress, Ipv4Address subnetMask) {
        if (networkAddress == null) {
            throw new IllegalArgumentException("networkAddress is null");
        }

        if (subnetMask == null) {
            throw new IllegalArgumentException("subnetMask is null");
        }

        int networkAddressValue = networkAddress.getValue();
        int subnetMaskValue = subnetMask.getValue();

        // Returns the argument itself when it has no host bits, otherwise a new address with those
        // bits cleared, e.g. low byte 0x05 under 0xFFFFFF00 becomes 0x00.
        return (networkAddressValue & (~subnetMaskValue)) != 0
               ? new Ipv4Address(networkAddressValue & subnetMaskValue)
               : networkAddress;
    }

    public static Ipv4Address getSafeNetworkAddress(Ipv4Address networkAddress, int maskBitCount) {
        if (networkAddress == null) {
            throw new IllegalArgumentException("networkAddress is null");
        }

        int networkAddressValue = networkAddress.getValue();
        // Builds the mask as the int constructor does, then wraps and unwraps it through
        // Ipv4Address before masking.
        int subnetMaskValue = new Ipv4Address(createMask(maskBitCount)).getValue();

        return (networkAddressValue & (~subnetMaskValue)) != 0
               ? new Ipv4Address(networkAddressValue & subnetMaskValue)
               : networkAddress;
    }

    private static int createMask(int bitCount) {
        // a zero-length prefix has an empty mask, as in the int constructor
        return bitCount > 0 ? Integer.MIN_VALUE >> (bitCount - 1) : 0;
    }

    public Ipv4Address getNetworkAddress() {
        return networkAddress;
    }

    public Ipv4Address getSubnetMask() {
        return subnetMask;
    }

    /**
     * Counts the ones in the mask; since a valid mask is one leading run, this is the prefix
     * length.
     */
    public int getSubnetMaskBitCount() {
        return Integer.bitCount(subnetMask.getValue());
    }

    public boolean containsAddress(Ipv4Address address) {
        // Both sides are masked, so under the empty mask of a /0 subnet every address matches.
        int subnet = networkAddress.getValue() & subnetMask.getValue();
        int subnet2 = address.getValue() & subnetMask.getValue();
        return subnet == subnet2;
    }

    public static Ipv4Subnet forAddressAndMask(Ipv4Address address, Ipv4Address mask) {
        // Clearing host bits first lets the constructor's overlap check pass; the mask itself is
        // still validated there.
        int subnet = address.getValue() & mask.getValue();
        return new Ipv4Subnet(new Ipv4Address(subnet), mask);
    }

    public String format() {
        if (subnetString == null) {
            // Built from the network address and the prefix length, e.g. a 24-bit mask appends
            // /24.
            subnetString = networkAddress.format()
                           + "/"
                           + getSubnetMaskBitCount();
        }

        return subnetString;
    }

    @Override
    public String toString() {
        return format();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Ipv4Subnet)) {
            return false;
        } else {
            Ipv4Subnet s = (Ipv4Subnet) o;
            return Objects.equals(networkAddress, s.networkAddress)
                   && Objects.equals(subnetMask, s.subnetMask);
        }
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public int compareTo(Ipv4Subnet o) {
        // A null argument sorts before any subnet; otherwise order is by network address, with the
        // mask breaking ties.
        if (o != null) {
            int result = getNetworkAddress().compareTo(o.getNetworkAddress());

            if (result == 0) {
                return getSubnetMask().compareTo(o.getSubnetMask());
            }
            else {
                return result;
            }
        }
        else {
            return 1;
        }
    }

}
