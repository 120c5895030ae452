/*
 * Removes one interface, by name, from the NetFlow ingress-enabled interfaces of a ConfigModel,
 * calling the model's ingress removal method. The constructor rejects a null name. The stored name
 * is the only input to performChange, equals and hashCode, so operations for the same interface
 * are equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveNetFlowIngressInterfaceOp implements ChangeOp {
    private final String interfaceName;

    public RemoveNetFlowIngressInterfaceOp(String interfaceName) {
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
        return model.removeNetFlowIngressEnabledInterface(interfaceName);
    }

    @Override
    public String toString() {
        return "RemoveNetFlowIngressInterfaceOp[interfacename=" + interfaceName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveNetFlowIngressInterfaceOp)) {
            return false;
        }

        RemoveNetFlowIngressInterfaceOp op = (RemoveNetFlowIngressInterfaceOp) o;

        // Names are compared with String.equals, so they must match exactly, including case.
        return Objects.equals(interfaceName, op.interfaceName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfaceName);
    }
}
