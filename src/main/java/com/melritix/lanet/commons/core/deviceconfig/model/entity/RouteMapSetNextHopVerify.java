/*
 * Holds the operands of a next-hop verify-availability route-map set action under the fixed
 * IP_NEXT_HOP_VERIFY type, and gives it value equality over those operands. All fields are final
 * and set once by the constructor, and equals and hashCode read the same four operands.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.Objects;

/**
 * "set ip next-hop verify-availability [address sequence track object]". Every operand may be
 * null; each one is only meaningful when the one before it is set.
 */
public final class RouteMapSetNextHopVerify extends RouteMapSet {
    private final Ipv4Address nextHopAddress;
    private final Integer sequence;
    private final Boolean track;
    private final Integer object;

    /**
     * Every operand is stored as given, nulls included, and no order among them is checked here.
     */
    public RouteMapSetNextHopVerify(Ipv4Address nextHopAddress, Integer sequence, Boolean track, Integer object) {
        super(RouteMapSet.Type.IP_NEXT_HOP_VERIFY);

        this.nextHopAddress = nextHopAddress;
        this.sequence = sequence;
        this.track = track;
        this.object = object;
    }

    public Ipv4Address getNextHopAddress() {
        return nextHopAddress;
    }

    public Integer getSequence() {
        return sequence;
    }

    /**
     * This returns a Boolean that may be null, so unboxing it straight into a condition can throw
     * NullPointerException.
     */
    public Boolean isTrack() {
        return track;
    }

    /**
     * @return the number of the tracked object
     */
    public Integer getObject() {
        return object;
    }

    @Override
    public String toString() {
        return "RouteMapSetNextHopVerify[Type=" + getType() + ",nextHopAddress=" + nextHopAddress + ",sequence="
                + sequence + ",track=" + track + ",object=" + object + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RouteMapSetNextHopVerify)) {
            return false;
        }
        RouteMapSetNextHopVerify i = (RouteMapSetNextHopVerify) o;
        // The type is not compared because the constructor gives every instance of this final
        // class the same type; a null operand equals only a null operand.
        return Objects.equals(nextHopAddress, i.nextHopAddress) && Objects.equals(sequence, i.sequence)
                && Objects.equals(track, i.track) && Objects.equals(object, i.object);
    }

    @Override
    public int hashCode() {
        // A null operand adds 0 to the XOR, and the type term is the same for every instance.
        return Objects.hashCode(getType()) ^ Objects.hashCode(nextHopAddress) ^ Objects.hashCode(sequence)
                ^ Objects.hashCode(track) ^ Objects.hashCode(object);
    }
}
