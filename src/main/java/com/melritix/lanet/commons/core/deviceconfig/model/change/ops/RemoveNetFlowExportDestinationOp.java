/*
 * Removes a NetFlow export destination from a ConfigModel, identified by an IPv4 address and port
 * pair. The address must be non-null, while the port is stored as given with no range check. Both
 * values are passed together to the model and together decide equality and hashing.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveNetFlowExportDestinationOp implements ChangeOp {
    private final Ipv4Address address;
    private final int port;

    public RemoveNetFlowExportDestinationOp(Ipv4Address address, int port) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        this.address = address;
        // Any int is accepted as the port, including zero and negative values.
        this.port = port;
    }

    public Ipv4Address getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeNetFlowExportDestination(address, port);
    }

    @Override
    public String toString() {
        return "RemoveNetFlowExportDestinationOp[address=" + address + ",port=" + port + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveNetFlowExportDestinationOp)) {
            return false;
        }

        RemoveNetFlowExportDestinationOp op = (RemoveNetFlowExportDestinationOp) o;
        return Objects.equals(address, op.address) &&
                Objects.equals(port, op.port);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes the port to an Integer whose hash is the port value itself, so
        // the result is the address hash XOR the port. For example, an address hashing to 10 with
        // port 3 gives 10 ^ 3 = 9.
        return Objects.hashCode(address) ^ Objects.hashCode(port);
    }
}
