package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Source IP address match filter
 */
@Immutable
public final class SourceAddressMatch extends FlowTopTalkersMatch implements AddressMatch {

    private final String address;
    private final String mask;

    public SourceAddressMatch(String address, String mask) {
        super(FlowTopTalkersMatch.Type.SRC_ADDRESS);
        // The null checks come after the super call because Java requires super first. They keep
        // address and mask non-null, so equals can call address.equals without a guard.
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
        return "AddressMatch" +
                "[Type=" + getType() +
                ",address=" + address +
                ",mask=" + mask +
                "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SourceAddressMatch)) {
            return false;
        }
        SourceAddressMatch other = (SourceAddressMatch) obj;
        return getType().equals(other.getType()) &&
                address.equals(other.address) &&
                mask.equals(other.mask);
    }

    @Override
    public int hashCode() {
        // The three hashes are combined with XOR, so equal matches hash equally, as equals needs.
        // XOR ignores order, so swapped address and mask values give the same hash.
        return Objects.hashCode(getType())
                ^ Objects.hashCode(address)
                ^ Objects.hashCode(mask);
    }
}
