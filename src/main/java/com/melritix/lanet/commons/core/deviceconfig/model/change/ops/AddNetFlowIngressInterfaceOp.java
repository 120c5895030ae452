/*
 * Holds one interface name and, when applied, calls ConfigModel.addNetFlowIngressEnabledInterface
 * with it, returning the model that call produces. Equality and the hash depend on the name alone,
 * so two ops for the same interface are equal; toString labels the field "interfacename".
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A change operation that adds a netflow ingress interface.
 */
@Immutable
public final class AddNetFlowIngressInterfaceOp implements ChangeOp {

    private final String interfaceName;

    public AddNetFlowIngressInterfaceOp(String interfaceName) {
        // A null name fails fast with IllegalArgumentException; any non-null string, the empty one
        // included, is accepted and forwarded unchanged.
        if (interfaceName == null) throw new IllegalArgumentException("interfaceName is null");

        this.interfaceName = interfaceName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.addNetFlowIngressEnabledInterface(interfaceName);
    }

    @Override
    public String toString() {
        return "AddNetFlowIngressInterfaceOp[interfacename=" + interfaceName + "]";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;

        if (!(that instanceof AddNetFlowIngressInterfaceOp))
            return false;

        AddNetFlowIngressInterfaceOp thatOp = (AddNetFlowIngressInterfaceOp) that;
        return Objects.equals(this.interfaceName, thatOp.interfaceName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfaceName);
    }
}
