/*
 * Immutable top-talkers match that selects traffic by next-hop address and mask, with the match
 * type fixed at NEXT_HOP_ADDRESS. Both strings are required and stored as given, without parsing.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class NextHopAddressMatch extends FlowTopTalkersMatch implements AddressMatch {
    private final String address;
    private final String mask;

    /**
     * The super call must come first, so the fixed type is set before the null checks run. A null
     * address or mask still throws IllegalArgumentException.
     */
    public NextHopAddressMatch(String address, String mask) {
        super(FlowTopTalkersMatch.Type.NEXT_HOP_ADDRESS);
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        } else if (mask == null) {
            throw new IllegalArgumentException("mask is null");
        } else {
            this.address = address;
            this.mask = mask;
        }
    }

    public String getAddress() {
        return this.address;
    }

    public String getMask() {
        return this.mask;
    }

    public String toString() {
        // Prints the prefix "AddressMatch" followed by the type, address and mask.
        return "AddressMatch[Type=" + this.getType() + ",address=" + this.address + ",mask=" + this.mask + "]";
    }

    @Override
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NextHopAddressMatch)) {
            return false;
        }

        final NextHopAddressMatch other = (NextHopAddressMatch) obj;

        // The constructor rejects a null address or mask, so String.equals is called on them
        // directly, without a null test.
        return this.getType().equals(other.getType()) && this.address.equals(other.address) && this.mask.equals(other.mask);
    }

    @Override
    public int hashCode() {

        // XOR over the type, address and mask, the three values that equals compares.
        return Objects.hashCode(this.getType()) ^
                Objects.hashCode(this.address) ^
                Objects.hashCode(this.mask);
    }
}
