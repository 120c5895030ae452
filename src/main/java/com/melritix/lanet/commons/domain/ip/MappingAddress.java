package com.melritix.lanet.commons.domain.ip;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An address of a mapping: an IP address (range), a hostname or a username.
 */
@Immutable
public class MappingAddress implements Comparable<MappingAddress>, Serializable {
    /**
     * Exactly one of ipAddress, hostname and username is non-null, and it matches addressType.
     * Every constructor sets the other two to null.
     */
    private final IpAddressRange ipAddress;
    private final String hostname;
    private final String username;
    private final MappingAddressType addressType;
    /**
     * Computed once, as the last step of each constructor, after all other fields are assigned. It
     * stays valid because every field is final.
     */
    private final int hashCode;

    public MappingAddress(IpAddressRange range) {
        if (range == null) {
            throw new IllegalArgumentException("range is null");
        }
        addressType = MappingAddressType.IP_ADDRESS;
        ipAddress = range;
        hostname = null;
        username = null;

        hashCode = generateHashCode();
    }

    public MappingAddress(IpAddress ipAddress) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress is null");
        }
        addressType = MappingAddressType.IP_ADDRESS;
        // Stored as an IpAddressRange, so both IP constructors leave the same field type for
        // equals, hashCode and compareTo.
        this.ipAddress = IpAddressRange.newIpAddressInstance(ipAddress);
        hostname = null;
        username = null;

        hashCode = generateHashCode();
    }

    public MappingAddress(String hostname) {
        if (hostname == null) {
            throw new IllegalArgumentException("hostname is null");
        }
        addressType = MappingAddressType.HOSTNAME;
        ipAddress = null;
        this.hostname = hostname;
        username = null;

        hashCode = generateHashCode();
    }

    /**
     * The boolean parameter selects this constructor over MappingAddress(String), which takes one
     * String and builds a hostname.
     */
    public MappingAddress(String username, boolean abbreviated) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        addressType = MappingAddressType.USERNAME;
        ipAddress = null;
        hostname = null;
        this.username = username;
        hashCode = generateHashCode();
    }

    /**
     * Uses the same four fields that equals compares, so equal instances always get the same hash.
     */
    private int generateHashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((addressType == null) ? 0 : addressType.name().hashCode());
        result = prime * result + ((hostname == null) ? 0 : hostname.hashCode());
        result = prime * result + ((ipAddress == null) ? 0 : ipAddress.hashCode());
        result = prime * result + ((username == null) ? 0 : username.hashCode());
        return result;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MappingAddress other = (MappingAddress) obj;
        boolean flag = true;
        // The type is compared first. With the null rule on the other fields, a hostname and a
        // username with the same text are never equal.
        flag = flag && Objects.equals(addressType, other.addressType);
        flag = flag && Objects.equals(hostname, other.hostname);
        flag = flag && Objects.equals(ipAddress, other.ipAddress);
        flag = flag && Objects.equals(username, other.username);
        return flag;
    }

    public IpAddressRange getIpAddress() {
        return ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    public String getUsername() {
        return username;
    }

    public MappingAddressType getAddressType() {
        return addressType;
    }

    /**
     * IP addresses sort before hostnames. Addresses of the same type are compared by value;
     * hostnames and usernames ignore case.
     * 
     * @param address2 the other MappingAddress to compare with this one
     * @return a negative value if this instance comes first, a positive value if it comes after,
     *                 0 otherwise
     */
    @Override
    public int compareTo(MappingAddress address2) {
        // A null argument sorts before every address.
        if (address2 == null) {
            return 1;
        }
        if (addressType == MappingAddressType.IP_ADDRESS && address2.getAddressType() == MappingAddressType.HOSTNAME) {
            return -1; // our IP Addresses will always be before hostnames
        } else if (addressType == MappingAddressType.HOSTNAME && address2.getAddressType() == MappingAddressType.IP_ADDRESS) {
            return 1; // so reverse that here
        } else if (addressType == address2.getAddressType()) {
            switch (addressType) {
                case IP_ADDRESS:
                    // ipAddress is non-null here because both sides are IP_ADDRESS. The same holds
                    // for hostname and username in the cases below.
                    return ipAddress.compareTo(address2.getIpAddress());
                case HOSTNAME:
                    return hostname.compareToIgnoreCase(address2.getHostname());
                case USERNAME:
                    return username.compareToIgnoreCase(address2.getUsername());
                default:
                    throw new IllegalArgumentException("cannot compare unsupported BlacklistAddressType");
            }
        } else {
            return addressType.compareTo(address2.getAddressType());
        }
    }

    /**
     * Gets this MappingAddress as a String, formatted for presentation. Only IP addresses
     * and hostnames are supported.
     * 
     * @return the String formatted for presentation
     */
    public String format() {
        // Only IP_ADDRESS and HOSTNAME have a branch. A USERNAME address reaches the default
        // branch and throws.
        switch (addressType) {
            case IP_ADDRESS:
                return ipAddress.format();
            case HOSTNAME:
                return hostname;
            default:
                throw new IllegalArgumentException("cannot format unsupported BlacklistAddressType");
        }
    }

    /**
     * Like {@link #format()}, with IP addresses formatted in the given style.
     * 
     * @param formatStyle the style for IP addresses
     * @return the String formatted for presentation
     */
    public String format(Ipv6Address.FormatStyle formatStyle) {
        switch (addressType) {
            case IP_ADDRESS:
                return ipAddress.format(formatStyle);
            case HOSTNAME:
                return hostname;
            default:
                throw new IllegalArgumentException("cannot format unsupported BlacklistAddressType");
        }

    }

    /**
     * Returns a String representation of this object.
     */
    @Override
    public String toString() {
        return "MappingAddress[" + (addressType == MappingAddressType.USERNAME ? username : format()) + "]";
    }

    public enum MappingAddressType {
        IP_ADDRESS, HOSTNAME, USERNAME
    }

    public boolean hasHostName() {
        return MappingAddressType.HOSTNAME == getAddressType();
    }

    public boolean hasIpAddress() {
        return MappingAddressType.IP_ADDRESS == getAddressType();
    }

    public boolean hasUsername() {
        return MappingAddressType.USERNAME == getAddressType();
    }

    /**
     * Gets a MappingAddress for the given address.
     * @param addressClear the address of the endpoint
     * @param isIpAddress if true, the address is expected to be an IP address
     * @return a MappingAddress for the given parameter
     */
    public static MappingAddress createAddress(String addressClear, boolean isIpAddress) throws ParseException {
        // With isIpAddress set, IpAddress.parse may throw ParseException. Otherwise any non-null
        // text becomes a hostname without validation. A null text throws IllegalArgumentException.
        // This factory never builds a USERNAME address.
        MappingAddress mape;
        if (isIpAddress) {
            mape = new MappingAddress(IpAddress.parse(addressClear));
        } else {
            mape = new MappingAddress(addressClear);
        }
        return mape;
    }
}
