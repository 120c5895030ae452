/*
 * Match statement that selects traffic by RTP stream. It combines the inherited match flag with an
 * optional payload type and a payload string. A null string becomes the empty string at
 * construction, so getPayloadString never returns null and a match built with null equals one
 * built with "". Equality and hashing cover all three values, and the nested enum supplies display
 * labels for the payload kinds.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.util.Objects;

/**
 * Detect protocol by RTP stream
 */
public final class RtpProtocolMatch extends MatchStatement {

    private final RtpPayloadType payloadType;
    private final String payloadString;

    /**
     * payloadType may be null; Objects.equals and Objects.hashCode below handle that case.
     */
    public RtpProtocolMatch(boolean match, RtpPayloadType payloadType, String payloadString) {
        super(Type.RTP_PROTOCOL, match);

        // Allow null payload string
        if (payloadString != null) {
            this.payloadString = payloadString;
        } else {
            this.payloadString = "";
        }

        this.payloadType = payloadType;
    }

    public String getPayloadString() {
        return payloadString;
    }

    public RtpPayloadType getPayloadType() {
        return payloadType;
    }

    @Override
    public String toString() {
        return "RtpProtocolMatch[match=" + match + ",payloadType=" + payloadType + ",payloadString=" + payloadString + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RtpProtocolMatch)) {
            return false;
        }
        RtpProtocolMatch m = (RtpProtocolMatch) o;
        // match is inherited from MatchStatement; the type is not compared because this class
        // always passes RTP_PROTOCOL.
        return match == m.match
                && Objects.equals(payloadType, m.payloadType)
                && Objects.equals(payloadString, m.payloadString);
    }

    @Override
    public int hashCode() {
        // A true flag contributes 1 and a false flag contributes 0 before the XOR with the two
        // field hashes.
        return (match ? 1 : 0) ^ Objects.hashCode(payloadType) ^ Objects.hashCode(payloadString);
    }

    /**
     * Payload type
     */
    public enum RtpPayloadType implements Labeled {
        /**
         * Each constant's constructor argument is the label returned by getDisplayName; for
         * example, ALL shows as "All RTP Traffic".
         */
        AUDIO("Audio"),
        VIDEO("Video"),
        PAYLOAD("Payload Type"),
        ALL("All RTP Traffic");

        private String displayName;

        RtpPayloadType(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return this.displayName;
        }
    };
}
