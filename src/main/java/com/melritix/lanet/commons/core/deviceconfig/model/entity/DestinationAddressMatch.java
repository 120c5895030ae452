/*
 * Represents a flow top-talkers match on a destination address and mask, both of which must be
 * non-null strings. The constructor fixes the type to DST_ADDRESS, and equality and hashing
 * combine the type with both strings.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class DestinationAddressMatch extends FlowTopTalkersMatch implements AddressMatch {

    private final String address;
    private final String mask;

    public DestinationAddressMatch(String address, String mask) {
        super(FlowTopTalkersMatch.Type.DST_ADDRESS);

        // Both strings are only checked for null; their format is not validated, so any text is
        // accepted.
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        if (mask == null) {
            throw new IllegalArgumentException("mask is null");
        }

        this.address = address;
        this.mask = mask;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public String getMask() {
        return mask;
    }

    @Override
    public String toString() {
        return "AddressMatch[Type=" + getType() + ",address=" + address + ",mask=" + mask + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof DestinationAddressMatch)) {
            return false;
        }

        DestinationAddressMatch other = (DestinationAddressMatch) obj;

        // Comparing the type as well as the two strings keeps equals in line with hashCode, which
        // XORs the same three hashes.
        return getType().equals(other.getType()) && address.equals(other.address) && mask.equals(other.mask);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^ Objects.hashCode(address) ^ Objects.hashCode(mask);
    }
}
