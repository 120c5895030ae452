/*
 * Represents one link aggregation port row: the local actor system and port, the interface and its
 * group interface, the aggregate-or-individual mode, and the partner end folded into a LacpPortId.
 * The constructor rejects null or non-positive system ids, so every instance holds positive actor
 * and partner values. equals and hashCode cover all six stored fields, so entries work as set
 * members and map keys.
 */
package com.melritix.lanet.commons.domain.device.layer2.snmp;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.lan.LacpPortId;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class Dot3AdAggPortTableEntry implements IfIndexKeyed, Serializable {

    private final MacAddress actorSystemId;
    private final int ifIndex;
    private final int aggregateOrIndividualMode;
    private final int groupIfIndex;
    private final int actorPort;
    private final LacpPortId partnerPortId;


    /**
     * Partner system id and port are not kept separately; they are combined into partnerPortId,
     * and getPartnerPortId is the only way back to them.
     */
    public Dot3AdAggPortTableEntry(MacAddress actorSystemId, int ifIndex, int aggregateOrIndividualMode, int groupIfIndex, int actorPort, MacAddress partnerSystemId,
            int partnerPort) {
        // The null checks run first so that the getValue calls below never dereference null.
        ValidationUtils.checkNull(actorSystemId);
        ValidationUtils.checkNull(partnerSystemId);
        // A value of 0 is rejected along with any negative value, so the bound is exclusive.
        if (actorSystemId.getValue() <= 0) {
            throw new IllegalArgumentException("actorSystemId must be greater than 00-00-00-00-00-00");
        }
        if (partnerSystemId.getValue() <= 0) {
            throw new IllegalArgumentException("partnerSystemId must be greater than 00-00-00-00-00-00");
        }
        this.actorSystemId = actorSystemId;
        this.ifIndex = ifIndex;
        this.aggregateOrIndividualMode = aggregateOrIndividualMode;
        this.groupIfIndex = groupIfIndex;
        this.actorPort = actorPort;
        this.partnerPortId = new LacpPortId(partnerSystemId, partnerPort);
    }

    public MacAddress getActorSystemId() {
        return actorSystemId;
    }

    @Override
    public int getIfIndex() {
        return ifIndex;
    }

    public int getAggregateOrIndividualMode() {
        return aggregateOrIndividualMode;
    }

    /**
     * True only for mode 1; every other number, including unexpected ones, reads as not
     * aggregated.
     */
    public boolean isAggregateOn() {
        return aggregateOrIndividualMode == 1;
    }

    public int getGroupIfIndex() {
        return groupIfIndex;
    }

    public int getActorPort() {
        return actorPort;
    }

    public LacpPortId getPartnerPortId() {
        return partnerPortId;
    }

    @Override
    public String toString() {
        // The constructor's null check means actorSystemId is never null when it is formatted here
        // in dash style.
        return "Dot3AdAggPortTableEntry[" +
                "actorSystemId=" + actorSystemId.format(MacAddress.Format.DASH) +
                ", ifIndex=" + ifIndex +
                ", aggregateOrIndividualMode=" + aggregateOrIndividualMode +
                ", groupIfIndex=" + groupIfIndex +
                ", actorPort=" + actorPort +
                ", partnerPortId=" + partnerPortId +
                "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final Dot3AdAggPortTableEntry other = (Dot3AdAggPortTableEntry) obj;
        return Objects.equals(this.getActorSystemId(), other.getActorSystemId()) &&
                (this.getIfIndex() == other.getIfIndex()) &&
                (this.getAggregateOrIndividualMode() == other.getAggregateOrIndividualMode()) &&
                (this.getGroupIfIndex() == other.getGroupIfIndex()) &&
                (this.getActorPort() == other.getActorPort()) &&
                (Objects.equals(this.getPartnerPortId(), other.getPartnerPortId()));
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, with multiplier 23, so equal entries
        // always land in the same bucket.
        int hash = 3;
        hash = 23 * hash + Objects.hashCode(actorSystemId);
        hash = 23 * hash + ifIndex;
        hash = 23 * hash + aggregateOrIndividualMode;
        hash = 23 * hash + groupIfIndex;
        hash = 23 * hash + actorPort;
        hash = 23 * hash + Objects.hashCode(this.partnerPortId);
        return hash;
    }

}
