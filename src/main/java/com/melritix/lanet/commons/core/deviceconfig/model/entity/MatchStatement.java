/*
 * Abstract base for one condition in a traffic-class definition, pairing a Type with a flag that
 * says whether the condition is a match statement. Both values are fixed in the constructor, which
 * rejects a null type, and each subclass passes its own constant up through it. The base equals,
 * hashCode and toString use only these two values, so a subclass that adds fields has to override
 * them for those fields to count.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Objects;

public abstract class MatchStatement implements Serializable {

    /** Type associated to the Match Statement */
    private final Type type;

    /** In the condition it is a match statement? */
    protected final boolean match;

    /**
     * Constructor
     *
     * @param isMatchStatement indicates if it is a match statement
     * @param type type that you need to associate
     */
    protected MatchStatement(Type type, boolean isMatchStatement) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }
        this.type = type;
        this.match = isMatchStatement;
    }

    public boolean isMatch() {
        return match;
    }

    public Type getType() {
        return type;
    }
    @Override
    public String toString() {
        return "MatchStatement[type=" + type + ",match=" + match + "]";
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any subclass instance passes this instanceof test, so two subclasses that keep the base
        // equals compare equal whenever their type and flag agree.
        if (!(o instanceof MatchStatement)) {
            return false;
        }

        MatchStatement ms = (MatchStatement) o;
        return Objects.equals(type, ms.type) && match == ms.match;
    }

    @Override
    public int hashCode() {
        // XOR with the flag toggles only the lowest bit: a type whose hash is 40 gives 41 when
        // match is true and 40 when false. This stays consistent with equals, which compares the
        // same two values.
        return Objects.hashCode(type) ^ (match ? 1 : 0);
    }

    public enum Type implements Labeled {
        UNKNOWN("Unknown"),
        ANY("Any"),
        IP_PRECEDENCE("IP Precedence"),
        DSCP("DSCP"),
        ACL_NAME("ACL Name"),
        ACL_NUMBER("ACL Number"),
        PROTOCOL("Protocol - using NBAR"),
        NBAR2_PROTOCOL("Protocol - using NBAR groups"),
        HTTP_PROTOCOL("HTTP Protocol - using NBAR"),
        RTP_PROTOCOL("RTP Protocol - using NBAR"),
        COS("COS"),
        MPLS("MPLS experimental"),
        MPLS_TOPMOST("MPLS experimental topmost"),
        MAC_SOURCE_ADDRESS("MAC Source Address"),
        MAC_DESTINATION_ADDRESS("MAC Destination Address"),
        INPUT_INTERFACE("Input interface"),
        FRAME_RELAY_DLCI("Frame relay DLCI"),
        FRAME_RELAY_DE("Frame relay DE bit"),
        QOS_GROUP("QoS group"),
        CLASS("Class"),
        PACKET_LENGTH("Packet length"),
        IP_RTP("IP RTP"),
        DISCARD_CLASS("Discard class");


        private String displayName;

        private Type(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
