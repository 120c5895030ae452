/*
 * An immutable three-part key for a routing neighbor row. None of the parts may be null. compareTo
 * orders by serial, then protocol, then id. equals and hashCode are built from those same three
 * fields, so equal keys hash alike.
 */
package com.melritix.lanet.client.ui.routing.adjacency;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;

import java.util.Objects;

/**
 * Identifies a routing neighbor row: the device that reports it, the routing protocol and the
 * neighbor's id on that device. Rows sort by device, then protocol, then neighbor id.
 */
public final class RoutingNeighborId implements Comparable<RoutingNeighborId> {

    private final DeviceSerial serial;
    private final RoutingProtocol routingProtocol;
    private final String id;

    public RoutingNeighborId(DeviceSerial serial, RoutingProtocol routingProtocol, String id) {
        // Rejecting nulls here lets compareTo, equals and hashCode call into every field without
        // checking it first.
        if (serial == null || routingProtocol == null || id == null) {
            throw new IllegalArgumentException("serial, protocol and id are required");
        }
        this.serial = serial;
        this.routingProtocol = routingProtocol;
        this.id = id;
    }

    public DeviceSerial getSerial() {
        return serial;
    }

    @Override
    public int compareTo(RoutingNeighborId other) {
        int result = serial.compareTo(other.serial);
        if (result == 0) {
            result = routingProtocol.compareTo(other.routingProtocol);
        }
        if (result == 0) {
            result = id.compareTo(other.id);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RoutingNeighborId)) {
            return false;
        }
        final RoutingNeighborId other = (RoutingNeighborId) o;
        // The protocol is compared by reference with ==, while the serial and id use equals.
        return serial.equals(other.serial) && routingProtocol == other.routingProtocol && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serial, routingProtocol, id);
    }

    @Override
    public String toString() {
        return serial + "/" + routingProtocol + "/" + id;
    }
}
