/*
 * A change operation that adds one IpSla to a ConfigModel: performChange passes it to
 * model.addIpSla and returns the model that call returns. Equality follows the IpSla subclass's
 * own equals, so two ops are equal only when their probes are.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Adds an IP SLA operation to the model. The model rejects an id that is already present.
 */
@Immutable
public final class AddIpSlaOp implements ChangeOp {

    private final IpSla ipSla;

    public AddIpSlaOp(IpSla ipSla) {
        // IllegalArgumentException here keeps null away from addIpSla.
        if (ipSla == null) {
            throw new IllegalArgumentException("ipSla is null");
        }
        this.ipSla = ipSla;
    }

    public IpSla getIpSla() {
        return ipSla;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.addIpSla(ipSla);
    }

    @Override
    public String toString() {
        return "AddIpSlaOp[ipSla=" + ipSla + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AddIpSlaOp)) {
            return false;
        }
        AddIpSlaOp op = (AddIpSlaOp) o;
        // For a DnsIpSla this means every field must match, down to the name server address and
        // source port; a DnsIpSla never equals an IpSla of another subclass.
        return Objects.equals(ipSla, op.ipSla);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ipSla);
    }
}
