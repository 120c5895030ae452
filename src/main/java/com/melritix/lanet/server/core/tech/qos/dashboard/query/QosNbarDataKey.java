/*
 * Immutable key identifying NBAR data by application id, interface index and direction, suited for
 * hash-based maps and sets. equals compares all three fields null-safely, and hashCode XORs the id
 * and index hashes with one bit for direction. Equal keys always share all three field values, so
 * they also share a hash code.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Objects;

public class QosNbarDataKey {
    private final Integer appId;
    private final Integer ifIndex;
    private final InterfaceDirection direction;

    public QosNbarDataKey(final Integer appId, final Integer ifIndex, final InterfaceDirection direction) {
        this.appId = appId;
        this.ifIndex = ifIndex;
        this.direction = direction;
    }

    public Integer getApplicationId() {
        return appId;
    }

    public Integer getIfIndex() {
        return ifIndex;
    }

    public InterfaceDirection getDirection() {
        return this.direction;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        if (!(o instanceof QosNbarDataKey)) return false;
        final QosNbarDataKey k = (QosNbarDataKey) o;
        return Objects.equals(appId, k.appId)
                && Objects.equals(ifIndex, k.ifIndex)
                && Objects.equals(direction, k.direction);
    }

    @Override
    public int hashCode() {
        // Integer hashes equal their values and null hashes to 0, so appId 5 with ifIndex 5
        // cancels to 0 and gives 0 for INPUT and 1 for OUTPUT or null.
        return Objects.hashCode(appId) ^ Objects.hashCode(ifIndex) ^ (InterfaceDirection.INPUT.equals(direction) ? 0 : 1);
    }
}
