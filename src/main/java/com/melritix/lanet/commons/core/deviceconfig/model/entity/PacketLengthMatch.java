/*
 * Match statement of type PACKET_LENGTH that carries a match flag, a list of packet lengths and a
 * PacketLengthType. Constructors accept the lengths as a list or as a string parsed by
 * EntityUtils.parseStringToList, and use DEFAULT as the kind unless one is passed. The set methods
 * never change the receiver: they return it as is when the lengths compare equal, or build a new
 * instance that keeps the match flag and type.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A specialized class that allows access to the <code>packet length</code>
 * parameter from the match statement.
 */
public class PacketLengthMatch
        extends
        MatchStatement {

    private final ImmutableList<Integer> packetLengths;

    private final PacketLengthType type;

    /**
     * enum that allows user to determine what type of packet-length object is currently being utilized
     * the different types signify the configtypes: default, min, max, and min-and-max
     */
    public enum PacketLengthType {
        MIN,
        MAX,
        MIN_AND_MAX,
        DEFAULT;

        /**
         * Matches constant names case-insensitively, so "min_and_max" gives MIN_AND_MAX; unknown
         * text, or null, falls back to DEFAULT rather than throwing.
         */
        public static PacketLengthType getEnumFromString(final String string) {
            for (final PacketLengthType type : PacketLengthType.values()) {
                if (type.toString().equalsIgnoreCase(string)) {
                    return type;
                }
            }

            return PacketLengthType.DEFAULT;
        }
    }

    public PacketLengthMatch(final boolean match, final List<Integer> packetLengths) {
        super(Type.PACKET_LENGTH, match);
        ValidationUtils.checkNull(packetLengths);
        this.packetLengths = CollectionUtils.toImmutableList(packetLengths);
        // This constructor and the string constructor always record DEFAULT; only the
        // three-argument constructor stores another kind.
        this.type = PacketLengthType.DEFAULT;
    }

    public PacketLengthMatch(final boolean match, final List<Integer> packetLengths, final PacketLengthType type) {
        super(Type.PACKET_LENGTH, match);
        ValidationUtils.checkNull(packetLengths);
        ValidationUtils.checkNull(type);
        this.packetLengths = CollectionUtils.toImmutableList(packetLengths);
        this.type = type;
    }

    public PacketLengthMatch(final boolean match, final String packetLengths) {
        super(Type.PACKET_LENGTH, match);
        ValidationUtils.checkNull(packetLengths);
        final List<Integer> newValues = EntityUtils.parseStringToList(packetLengths);
        this.packetLengths = CollectionUtils.toImmutableList(newValues);
        this.type = PacketLengthType.DEFAULT;
    }

    public PacketLengthMatch setPacketLength(final List<Integer> packetLengths) {
        ValidationUtils.checkNull(packetLengths);
        // Returning this when the lengths compare equal avoids a new object; otherwise a new match
        // keeps the current match flag and type, so callers must use the returned value.
        if (this.packetLengths.equals(packetLengths)) {
            return this;
        }
        return new PacketLengthMatch(match, packetLengths, type);
    }

    public PacketLengthMatch setPacketLengthValues(final String packetLengths) {
        ValidationUtils.checkNull(packetLengths);
        // The string is parsed before the comparison, so text that parses to the stored lengths
        // returns this unchanged.
        final List<Integer> newValues = EntityUtils.parseStringToList(packetLengths);
        if (this.packetLengths.equals(newValues)) {
            return this;
        }
        return new PacketLengthMatch(match, newValues, type);
    }

    public List<Integer> getPacketLengths() {
        // A fresh ArrayList is built on each call, so callers can modify the result without
        // affecting the stored lengths.
        return new ArrayList<>(packetLengths);
    }

    public String getPacketLengthsAsString() {
        return EntityUtils.listToString(packetLengths);
    }

    @Override
    public String toString() {
        String msg = "PacketLengthMatch[match=" + match + ", packetLengths=" + packetLengths;
        msg += ", type=" + type + "]";
        return msg;
    }

    @Override
    public boolean equals(final Object object) {
        if (!(object instanceof PacketLengthMatch)) {
            return false;
        }
        final PacketLengthMatch plm = (PacketLengthMatch) object;
        // Equality needs the same match flag, equal length lists and the same kind; hashCode uses
        // these same three fields, so equal matches share a hash.
        return match == plm.match
                && packetLengths.equals(plm.packetLengths)
                && type == plm.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(match, packetLengths, type);
    }

    public com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketLengthMatch.PacketLengthType getPacketLengthType() {
        return type;
    }
}
