/*
 * Records one interface name and, when applied, asks the ConfigModel to mark it as NetFlow egress
 * enabled through addNetFlowEgressEnabledInterface, returning the model that call yields. The name
 * is the op's whole identity: equals and hashCode use only it, so two ops for the same name
 * compare equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A change operation that adds a netflow egress enabled interface.
 */
@Immutable
public final class AddNetFlowEgressInterfaceOp implements ChangeOp {
    private final String interfaceName;

    public AddNetFlowEgressInterfaceOp(String interfaceName) {
        // Null is refused at construction; an empty or blank name is not checked here and is
        // passed on as given.
        if (interfaceName == null) throw new IllegalArgumentException("interfaceName is null");
        this.interfaceName = interfaceName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.addNetFlowEgressEnabledInterface(interfaceName);
    }

    @Override
    public String toString() {
        return "AddNetFlowEgressInterfaceOp[interfacename=" + interfaceName + "]";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;

        if (!(that instanceof AddNetFlowEgressInterfaceOp))
            return false;

        AddNetFlowEgressInterfaceOp thatOp = (AddNetFlowEgressInterfaceOp) that;
        return Objects.equals(this.interfaceName, thatOp.interfaceName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfaceName);
    }
}
