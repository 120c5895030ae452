/*
 * Immutable port match for one transport, made of a list of single ports, an optional PortRange
 * and a MatchDirection. NbarProtocol reads getPorts and getPortRange from it to build its original
 * TCP or UDP port set, and treats an empty list with a null range as no ports.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class NbarProtocolEntry implements Serializable {
    private final ImmutableList<Integer> ports;
    private final PortRange portRange;
    private final MatchDirection direction;

    /**
     * ports and direction are required and throw IllegalArgumentException when null. portRange may
     * be null, meaning no range, and an empty ports list is accepted.
     */
    public NbarProtocolEntry(List<Integer> ports, PortRange portRange, MatchDirection direction) {
        if (ports == null) {
            throw new IllegalArgumentException("ports is null");
        } else if (direction == null) {
            throw new IllegalArgumentException("direction is null");
        } else {
            this.ports = CollectionUtils.toImmutableList(ports);
            this.portRange = portRange;
            this.direction = direction;
        }
    }

    public List<Integer> getPorts() {
        return this.ports;
    }

    public PortRange getPortRange() {
        return this.portRange;
    }

    public MatchDirection getDirection() {
        return this.direction;
    }

    public String toString() {
        return "NbarProtocolEntry[ports=" + this.ports + ",portRange=" + this.portRange + ",direction=" + this.direction + "]";
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof NbarProtocolEntry)) {
            return false;
        } else {
            NbarProtocolEntry npe = (NbarProtocolEntry)o;
            return Objects.equals(this.ports, npe.ports) && Objects.equals(this.portRange, npe.portRange) && Objects.equals(this.direction, npe.direction);
        }
    }

    /**
     * XOR of the hashes of the three fields that equals compares, so equal entries hash alike.
     */
    public int hashCode() {
        return Objects.hashCode(this.ports) ^ Objects.hashCode(this.portRange) ^ Objects.hashCode(this.direction);
    }

    /**
     * Each constant carries the label that getDisplayName returns for the Labeled interface:
     * SOURCE gives "Source", DEST "Destination" and BOTH "Both".
     */
    public static enum MatchDirection implements Labeled, Serializable {
        SOURCE("Source"),
        DEST("Destination"),
        BOTH("Both");

        private String displayName;

        private MatchDirection(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return this.displayName;
        }
    }
}
