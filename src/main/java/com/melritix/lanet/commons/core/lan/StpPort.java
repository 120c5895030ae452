/*
 * Defines the ordering, equality, hashing and text form of a spanning-tree port purely through
 * abstract getters, leaving storage to subclasses. A static table ranks port types for sorting.
 * compareTo orders ports by device, then VLAN, then port type, and finally by interface name or
 * port number. hashCode recomputes from the getters on each call, so it stays consistent only if a
 * subclass's values do not change.
 */
package com.melritix.lanet.commons.core.lan;

import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInterfaceId;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.BridgePortId;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * The model of a Port in Spanning Tree. This specifically describes the view of Spanning Tree for a single VLAN.
 */
public abstract class StpPort implements Serializable, Comparable<StpPort> {

    /**
     * A lower number sorts first: ROOT 1, DESIGNATED 2, BLOCKED 3, DISABLED 4, BROKEN 5. A port
     * type with no entry here makes the private compareTo throw.
     */
    private static Map<StpPortType, Byte> STP_PORT_TYPE_SORT_PRIORITY;

    static {
        Map<StpPortType, Byte> sortPriorityMap = new EnumMap<>(StpPortType.class);
        sortPriorityMap.put(StpPortType.ROOT, (byte) 1);
        sortPriorityMap.put(StpPortType.DESIGNATED, (byte) 2);
        sortPriorityMap.put(StpPortType.BLOCKED, (byte) 3);
        sortPriorityMap.put(StpPortType.DISABLED, (byte) 4);
        sortPriorityMap.put(StpPortType.BROKEN, (byte) 5);

        STP_PORT_TYPE_SORT_PRIORITY = Collections.unmodifiableMap(sortPriorityMap);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses instanceof rather than getClass, so two different subclasses with the same values
        // compare equal.
        if (!(obj instanceof StpPort)) {
            return false;
        }
        final StpPort other = (StpPort) obj;
        // getPortId is dereferenced directly and so must be non-null; the other references go
        // through Objects.equals or ==.
        return this.getTimestamp() == other.getTimestamp()
                && this.getVlanIndex() == other.getVlanIndex()
                && this.getPortType() == other.getPortType()
                && this.getPortState() == other.getPortState()
                && Objects.equals(this.getRootBridge(), other.getRootBridge())
                && this.getPortId().equals(other.getPortId())
                && Objects.equals(this.getConnectedTo(), other.getConnectedTo());
    }

    public abstract long getTimestamp();

    public abstract short getVlanIndex();

    public abstract StpPortType getPortType();

    public abstract StpPortState getPortState();

    public abstract Pair<BridgeId, DeviceId> getRootBridge();

    public abstract Pair<BridgePortId,DeviceInterfaceId> getPortId();

    public abstract Pair<BridgePortId, DeviceInterfaceId> getConnectedTo();

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 11 * hash + (int) (this.getTimestamp() ^ (this.getTimestamp() >>> 32));
        hash = 11 * hash + (int) this.getVlanIndex();
        hash = 11 * hash + (this.getPortType() != null ? this.getPortType().hashCode() : 0);
        hash = 11 * hash + (this.getPortState() != null ? this.getPortState().hashCode() : 0);
        hash = 11 * hash + (this.getRootBridge() != null ? Objects.hashCode(this.getRootBridge()) : 0);
        hash = 11 * hash + Objects.hashCode(this.getPortId());
        hash = 11 * hash + (this.getConnectedTo() != null ? Objects.hashCode(this.getConnectedTo()) : 0);
        return hash;
    }

    /**
     * A null root bridge or connected-to pair prints as an empty string; the port ID is printed
     * without a null check.
     */
    @Override
    public String toString() {
        return "timestamp=" + getTimestamp() +
                ", vlanIndex=" + getVlanIndex() +
                ", rootBridge=" + (getRootBridge() != null ? getRootBridge().toString() : "") +
                ", portType=" + getPortType() +
                ", portState=" + getPortState() +
                ", portId=" + getPortId().toString() +
                ", connectedTo=" + (getConnectedTo()!= null ? getConnectedTo().toString() : "");
    }

    /**
     * {@link StpPortType} order based on sort priority.
     *
     * @param portType other port type to compare to
     *
     * @return 1 if this port type sorts after the other, -1 if it sorts before, 0 if same
     * @throws IllegalArgumentException if either port type has no sort priority
     */
    private int compareTo(final StpPortType portType) {
        // EnumMap.get returns null for a missing or null key, so an unranked or null port type
        // leads to IllegalArgumentException here.
        Byte thisPortTypePriority = STP_PORT_TYPE_SORT_PRIORITY.get(getPortType());
        if (thisPortTypePriority == null) throw new IllegalArgumentException(getPortType() + " is not a currently supported spanning tree port type");

        Byte otherPortTypePriority = STP_PORT_TYPE_SORT_PRIORITY.get(portType);
        if (otherPortTypePriority == null) throw new IllegalArgumentException(portType + " is not a currently supported spanning tree port type");

        // Ranks run from 1 to 5, so the byte difference cannot overflow. For example, ROOT (1)
        // against BLOCKED (3) gives -2, returned as -1.
        final byte diff = (byte) (thisPortTypePriority - otherPortTypePriority);

        if (diff > 0) return 1;
        if (diff < 0) return -1;
        return 0;
    }

    /**
     * A null argument returns -1, placing this port before null. Ports with a DeviceInterfaceId
     * sort before ports without one. Two mapped ports compare by device system name ignoring case;
     * two unmapped ports compare by bridge ID value as an unsigned long.
     */
    @Override
    public int compareTo(StpPort o) {
        if (o == null) return -1;

        Pair<BridgePortId, DeviceInterfaceId> portId = getPortId();
        Pair<BridgePortId, DeviceInterfaceId> otherPortId = o.getPortId();

        if (portId.getSecond() != null && otherPortId.getSecond() != null) {
            int deviceNameComparison = portId.getSecond().getDeviceSystemName().compareToIgnoreCase(otherPortId.getSecond().getDeviceSystemName());
            if (deviceNameComparison != 0) return deviceNameComparison;
        } else if (portId.getSecond() == null && otherPortId.getSecond() == null){
            // Compared as unsigned, so a bridge ID value with the top bit set sorts after small
            // positive values instead of before them.
            long bridgeIdComparison = Long.compareUnsigned(portId.getFirst().getBridgeId().getValue(), otherPortId.getFirst().getBridgeId().getValue());
            if (bridgeIdComparison > 0) return 1;
            if (bridgeIdComparison < 0) return -1;
        } else if (portId.getSecond() == null && otherPortId.getSecond() != null) {
            return 1;
        } else if (portId.getSecond() != null && otherPortId.getSecond() == null) {
            return -1;
        }

        // Ties on device name or bridge ID fall through to the VLAN index, then to the port type
        // rank.
        if (this.getVlanIndex() > o.getVlanIndex()) return 1;
        if (this.getVlanIndex() < o.getVlanIndex()) return -1;

        // May throw IllegalArgumentException when either side's port type has no rank.
        int portTypeComparison = this.compareTo(o.getPortType());
        if (portTypeComparison != 0) return portTypeComparison;

        // A mapped port against an unmapped one never reaches this point, since that case returned
        // earlier.
        if (portId.getSecond() != null && otherPortId.getSecond() != null) {
            int interfaceNameComparison = portId.getSecond().getInterfaceId().getInterfaceName().compareToIgnoreCase(otherPortId.getSecond().getInterfaceId().getInterfaceName());
            // Two mapped ports end with a case-insensitive interface name comparison, so names
            // differing only in case compare as 0.
            return interfaceNameComparison;
        } else if (portId.getSecond() == null && otherPortId.getSecond() == null){
            long thisPortNum = portId.getFirst().getPortNumber();
            long otherPortNum = otherPortId.getFirst().getPortNumber();
            // For example, port 5 against port 9 gives -4, returned as -1.
            long diff = thisPortNum - otherPortNum;
            if (diff > 0) return 1;
            if (diff < 0) return -1;
        }

        // Reached only by two unmapped ports with equal port numbers, since two mapped ports have
        // already returned.
        return 0;
    }
}
