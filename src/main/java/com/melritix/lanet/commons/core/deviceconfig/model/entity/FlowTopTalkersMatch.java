/*
 * An abstract base for top-talkers match criteria that holds only a non-null Type; equals and
 * hashCode compare that type alone, so subclasses that carry extra values need their own equality.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Objects;

public abstract class FlowTopTalkersMatch implements Serializable {

    /**
     * SRC_ADDRESS, DST_ADDRESS and NEXT_HOP_ADDRESS share the display name "Address", so the label
     * alone cannot tell them apart; compare the constants instead.
     */
    public static enum Type implements Labeled {

        IP_FLOW_TOP_TALKERS("Ip Flow Top Talkers"),
        CLASS("Class"),
        SRC_AS_NUMBER("Src AS Number"),
        DST_AS_NUMBER("Dst AS Number"),
        BYTE_RANGE("Byte Range"),
        PACKET_RANGE("Packet Range"),
        SRC_PORT_RANGE("Source Port Range"),
        DST_PORT_RANGE("Destination Port Range"),
        SRC_ADDRESS("Address"),
        DST_ADDRESS("Address"),
        NEXT_HOP_ADDRESS("Address"),
        DIRECTION("Direction"),
        SAMPLER("Sampler"),
        NUM_INPUT_INTERFACE("Numbered Input Interface"),
        NUM_OUTPUT_INTERFACE("Numbered Output Interface"),
        IP_FTT_PROTOCOL("ip flow-top-talkers protocol"),
        TOS("ip flow-top-talkers ToS"),
        UNKNOWN("Unknown");

        private String displayName;

        private Type(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return this.displayName;
        }
    }

    private final Type type;

    /**
     * A null type throws IllegalArgumentException, so getType never returns null.
     */
    protected FlowTopTalkersMatch(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        this.type = type;
    }

    public Type getType() {
        return this.type;
    }

    @Override
    public String toString() {
        return "FlowTopTalkersMatch[type=" + type + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The instanceof test means that, at this level, two matches of different subclasses with
        // the same type compare equal.
        if (!(o instanceof FlowTopTalkersMatch)) {
            return false;
        }

        FlowTopTalkersMatch ms = (FlowTopTalkersMatch) o;
        return Objects.equals(this.type, ms.type);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type);
    }
}
