/*
 * Removes one interface, by name, from the route-cache flow-enabled interfaces of a ConfigModel.
 * The constructor rejects a null name and keeps it in a final field. That name is all
 * performChange sends to the model, and equals and hashCode use it alone, so two operations for
 * the same interface are equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveRouteCacheFlowInterfaceOp implements ChangeOp {
    private final String interfaceName;

    public RemoveRouteCacheFlowInterfaceOp(String interfaceName) {
        if (interfaceName == null) {
            // Rejecting null here means every later call can rely on a non-null interface name.
            throw new IllegalArgumentException("interfaceName is null");
        }
        this.interfaceName = interfaceName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeRouteCacheFlowEnabledInterface(interfaceName);
    }

    @Override
    public String toString() {
        return "RemoveRouteCacheFlowInterfaceOp[interfacename=" + interfaceName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveRouteCacheFlowInterfaceOp)) {
            return false;
        }

        RemoveRouteCacheFlowInterfaceOp op = (RemoveRouteCacheFlowInterfaceOp) o;

        return Objects.equals(interfaceName, op.interfaceName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfaceName);
    }
}
