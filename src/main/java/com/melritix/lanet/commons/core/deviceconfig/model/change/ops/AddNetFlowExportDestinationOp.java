/*
 * Pairs an IPv4 address with a port and, when applied, passes both to
 * ConfigModel.addNetFlowExportDestination, returning the resulting model. Both values together
 * make up the op's identity for equals and hashCode.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A change operation that adds a netflow export destination.
 */
@Immutable
public final class AddNetFlowExportDestinationOp implements ChangeOp {
    private final Ipv4Address address;
    private final int port;

    /**
     * Creates a new change operation that adds a netflow export destination
     * to the given address and port number.
     */
    public AddNetFlowExportDestinationOp(Ipv4Address address, int port) {
        if (address == null) throw new IllegalArgumentException("address is null");

        this.address = address;
        // Only the address is null-checked; the port is stored as given, with no range check in
        // this class.
        this.port = port;
    }

    public Ipv4Address getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.addNetFlowExportDestination(address, port);
    }

    @Override
    public String toString() {
        return "AddNetFlowExportDestinationOp" + "[address=" + address + ",port=" + port + "]";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;

        if (!(that instanceof AddNetFlowExportDestinationOp))
            return false;

        AddNetFlowExportDestinationOp thatOp = (AddNetFlowExportDestinationOp) that;
        // The int ports are boxed for Objects.equals, which compares the Integer values, so equal
        // port numbers match.
        return Objects.equals(this.address, thatOp.address) &&
               Objects.equals(this.port, thatOp.port);
    }

    @Override
    public int hashCode() {
        // Integer.hashCode is the value itself, so with an address hash of 12 and port 9 the
        // result is 12 ^ 9 = 5.
        return Objects.hashCode(address) ^ Objects.hashCode(port);
    }
}
