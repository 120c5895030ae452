/*
 * Represents a top-talkers flow match of type PACKET_RANGE bounded by an optional minimum and an
 * optional maximum packet count. The constructor checks the bounds once, and the getters, equals
 * and hashCode then treat either bound as possibly null.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

public final class PacketRangeMatch extends FlowTopTalkersMatch {

    private final Long minPacketNum;
    private final Long maxPacketNum;

    public PacketRangeMatch(final Long minPacketNum, final Long maxPacketNum) {
        super(Type.PACKET_RANGE);
        // At least one bound must be given: (null, 10L) is accepted, while (null, null) throws.
        if (minPacketNum == null && maxPacketNum == null) {
            throw new IllegalArgumentException("minPacketNum and maxPacketNum are null");
        }
        // Each bound that is present must lie between 1 and 4294967295 inclusive; for example (0L,
        // null) throws "minPacketNum is not in range".
        if (minPacketNum != null && (minPacketNum < 1 || minPacketNum > 4294967295L)) {
            throw new IllegalArgumentException("minPacketNum is not in range");
        }

        if (maxPacketNum != null && (maxPacketNum < 1 || maxPacketNum > 4294967295L)) {
            throw new IllegalArgumentException("maxPacketNum is not in range");
        }

        this.minPacketNum = minPacketNum;
        this.maxPacketNum = maxPacketNum;
    }

    public Long getMaxPacketNum() {
        return maxPacketNum;
    }

    public Long getMinPacketNum() {
        return minPacketNum;
    }

    @Override
    public String toString() {
        return "PacketRangeMatch[Type=" + getType() + ",minPacketNum=" + minPacketNum + ",maxPacketNum=" + maxPacketNum + "]";
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PacketRangeMatch)) {
            return false;
        }
        final PacketRangeMatch other = (PacketRangeMatch) obj;
        // Objects.equals is used because either bound may be null; two matches that both lack the
        // same bound and agree on the other compare equal.
        return getType().equals(other.getType()) && Objects.equals(minPacketNum, other.minPacketNum) && Objects.equals(maxPacketNum, other.maxPacketNum);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getType()) ^ Objects.hashCode(minPacketNum) ^ Objects.hashCode(maxPacketNum);
    }
}
