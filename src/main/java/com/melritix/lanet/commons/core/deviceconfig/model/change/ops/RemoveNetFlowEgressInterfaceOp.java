/*
 * Removes one interface, by name, from the NetFlow egress-enabled interfaces of a ConfigModel. The
 * constructor rejects a null name and stores it in a final field, and performChange passes that
 * name to the model. equals and hashCode depend on the name alone, so two operations for the same
 * interface are equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveNetFlowEgressInterfaceOp implements ChangeOp {
    private final String interfaceName;

    public RemoveNetFlowEgressInterfaceOp(String interfaceName) {
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        this.interfaceName = interfaceName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeNetFlowEgressEnabledInterface(interfaceName);
    }

    @Override
    public String toString() {
        return "RemoveNetFlowEgressInterfaceOp[interfacename=" + interfaceName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveNetFlowEgressInterfaceOp)) {
            return false;
        }

        RemoveNetFlowEgressInterfaceOp op = (RemoveNetFlowEgressInterfaceOp) o;

        // Names are compared with String.equals, which is case-sensitive: eth0 and ETH0 give
        // different operations.
        return Objects.equals(interfaceName, op.interfaceName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfaceName);
    }
}
