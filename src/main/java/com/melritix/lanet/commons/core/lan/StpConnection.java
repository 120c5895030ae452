/*
 * Immutable snapshot of one spanning-tree link on a VLAN at a moment in time. It holds the root
 * bridge, the source port with its state and root-port flag, and the destination port, each port
 * paired as a bridge port ID and a device interface ID. The hash code is computed once in the
 * constructor from all fields and then reused, which holds up only because no field changes
 * afterwards.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.BridgePortId;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class StpConnection implements Serializable {

    private final long timestamp;
    private final short vlanIndex;
    private final Pair<BridgeId, DeviceId> rootBridge;
    private final boolean isSourceRootPort;
    private final StpPortState sourceState;
    private final Pair<BridgePortId, DeviceInterfaceId> source;
    private final Pair<BridgePortId, DeviceInterfaceId> destination;
    /**
     * Cached result of generateHashCode, filled as the constructor's last step.
     */
    private final int hashCode;

    /**
     * rootBridge, sourceState, source and destination must be non-null. timestamp and vlanIndex
     * are primitives and are not checked, so zero or negative values are accepted.
     */
    public StpConnection(long timestamp, short vlanIndex, Pair<BridgeId, DeviceId> rootBridge, boolean isSourceRootPort, StpPortState sourceState, Pair<BridgePortId, DeviceInterfaceId> source, Pair<BridgePortId, DeviceInterfaceId> destination) {
        ValidationUtils.checkNull(rootBridge);
        ValidationUtils.checkNull(sourceState);
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(destination);
        this.timestamp = timestamp;
        this.vlanIndex = vlanIndex;
        this.rootBridge = rootBridge;
        this.isSourceRootPort = isSourceRootPort;
        this.sourceState = sourceState;
        this.source = source;
        this.destination = destination;
        // Must stay after every field assignment, since generateHashCode reads the fields and
        // would otherwise hash defaults such as 0 and null.
        this.hashCode = generateHashCode();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public short getVlanIndex() {
        return vlanIndex;
    }

    public Pair<BridgeId, DeviceId> getRootBridge() {
        return rootBridge;
    }

    public boolean isSourceRootPort() {
        return isSourceRootPort;
    }

    public StpPortState getSourceState() {
        return sourceState;
    }

    public Pair<BridgePortId, DeviceInterfaceId> getSource() {
        return source;
    }

    public Pair<BridgePortId, DeviceInterfaceId> getDestination() {
        return destination;
    }

    /**
     * True when any of the three pairs lacks its second element: the root bridge has no DeviceId,
     * or either port has no DeviceInterfaceId. The pairs themselves are non-null because of the
     * constructor checks.
     */
    public boolean isIncompletelyMapped() {
        return rootBridge.getSecond() == null || source.getSecond() == null || destination.getSecond() == null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final StpConnection other = (StpConnection) obj;
        // The timestamp takes part, so the same link observed at two different times gives two
        // unequal connections.
        return this.getTimestamp() == other.getTimestamp()
                && this.getVlanIndex() == other.getVlanIndex()
                && this.getRootBridge().equals(other.getRootBridge())
                && this.isSourceRootPort == other.isSourceRootPort
                && this.getSourceState() == other.getSourceState()
                && Objects.equals(this.getSource(), other.getSource())
                && Objects.equals(this.getDestination(), other.getDestination());
    }

    private int generateHashCode() {
        int hash = 3;
        // Folds the 64-bit timestamp into 32 bits by XORing the high half onto the low half before
        // the cast.
        hash = 23 * hash + (int) (this.timestamp ^ (this.timestamp >>> 32));
        // The short widens with its sign, so a negative VLAN index contributes a negative term.
        hash = 23 * hash + (int) this.vlanIndex;
        hash = 23 * hash + Objects.hashCode(this.rootBridge);
        hash = 23 * hash + (this.isSourceRootPort ? 1 : 0);
        hash = 23 * hash + (this.sourceState != null ? this.sourceState.hashCode() : 0);
        hash = 23 * hash + Objects.hashCode(this.source);
        hash = 23 * hash + Objects.hashCode(this.destination);
        return hash;
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public String toString() {
        // Each part is dereferenced without a null check because the constructor rejected nulls.
        // The state is printed by its display name rather than its enum name.
        return "StpConnection[" +
                "timestamp=" + getTimestamp() +
                ", vlanIndex=" + getVlanIndex() +
                ", rootBridge=" + getRootBridge().toString() +
                ", isSourceRootPort=" + Boolean.toString(isSourceRootPort) +
                ", sourceState=" + getSourceState().getDisplayName() +
                ", source=" + getSource().toString() +
                ", destination=" + getDestination().toString() +
                ']';
    }

}
