package com.melritix.lanet.client.ui.routing.forwardingtable.selection;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * What is selected in a device's forwarding table, shared between the forwarding table views and
 * the routing topologies through a selection context. Each type carries only its own fields; the
 * others are null. Selections are immutable and equal when type and fields are equal, so selecting
 * the same thing twice is not a change.
 */
public final class ForwardingTableEntrySelection {

    public enum Type {
        /** Nothing is selected. */
        NONE,
        /** Table entries leaving through one interface. */
        ENTRY,
        /** The routes to one network. */
        NETWORK,
        /** The routes learned by one protocol through one interface. */
        PROTOCOL,
        /** The device's default route. */
        DEFAULT_ROUTE
    }

    private static final ForwardingTableEntrySelection NON_SELECTION =
            new ForwardingTableEntrySelection(Type.NONE, null, null, null, null, null);

    private final Type type;
    private final DeviceSerial serial;
    private final String interfaceName;
    private final List<ForwardingTableEntry> entry;
    private final Ipv4Subnet network;
    private final RoutingProtocol protocol;

    private ForwardingTableEntrySelection(Type type, DeviceSerial serial, String interfaceName,
            List<ForwardingTableEntry> entry, Ipv4Subnet network, RoutingProtocol protocol) {
        this.type = type;
        this.serial = serial;
        this.interfaceName = interfaceName;
        this.entry = entry;
        this.network = network;
        this.protocol = protocol;
    }

    public static ForwardingTableEntrySelection makeNonSelection() {
        return NON_SELECTION;
    }

    public static ForwardingTableEntrySelection makeEntrySelection(DeviceSerial serial, String interfaceName,
            List<ForwardingTableEntry> entries) {
        checkNull(serial, "serial");
        checkNull(entries, "entries");
        return new ForwardingTableEntrySelection(Type.ENTRY, serial, interfaceName,
                Collections.unmodifiableList(new ArrayList<>(entries)), null, null);
    }

    public static ForwardingTableEntrySelection makeNetworkSelection(DeviceSerial serial, Ipv4Subnet network) {
        checkNull(serial, "serial");
        checkNull(network, "network");
        return new ForwardingTableEntrySelection(Type.NETWORK, serial, null, null, network, null);
    }

    public static ForwardingTableEntrySelection makeProtocolSelection(DeviceSerial serial, String interfaceName,
            RoutingProtocol protocol) {
        checkNull(serial, "serial");
        checkNull(protocol, "protocol");
        return new ForwardingTableEntrySelection(Type.PROTOCOL, serial, interfaceName, null, null, protocol);
    }

    public static ForwardingTableEntrySelection makeDefaultRouteSelection(DeviceSerial serial) {
        checkNull(serial, "serial");
        return new ForwardingTableEntrySelection(Type.DEFAULT_ROUTE, serial, null, null, null, null);
    }

    private static void checkNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " is null");
        }
    }

    public Type getType() {
        return type;
    }

    /** Null only for a NONE selection. */
    public DeviceSerial getSerial() {
        return serial;
    }

    /** The output interface of ENTRY and PROTOCOL selections. */
    public String getInterfaceName() {
        return interfaceName;
    }

    /** The selected entries of an ENTRY selection. */
    public List<ForwardingTableEntry> getEntry() {
        return entry;
    }

    public Ipv4Subnet getNetwork() {
        return network;
    }

    public RoutingProtocol getProtocol() {
        return protocol;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ForwardingTableEntrySelection)) {
            return false;
        }
        final ForwardingTableEntrySelection other = (ForwardingTableEntrySelection) o;
        return type == other.type && Objects.equals(serial, other.serial)
                && Objects.equals(interfaceName, other.interfaceName) && Objects.equals(entry, other.entry)
                && Objects.equals(network, other.network) && Objects.equals(protocol, other.protocol);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, serial, interfaceName, entry, network, protocol);
    }

    @Override
    public String toString() {
        return "ForwardingTableEntrySelection[type=" + type + ",serial=" + serial + ",interface=" + interfaceName
                + ",entry=" + entry + ",network=" + network + ",protocol=" + protocol + "]";
    }
}
