/*
 * Removes one interface, named at construction, from the NBAR-enabled interfaces of a ConfigModel.
 * The constructor checks the name once and then holds it unchanged, so performChange, equals and
 * hashCode all work from the same non-null string. Two operations for the same interface name are
 * equal and can be deduplicated in hashed collections.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveNbarInterfaceOp implements ChangeOp {
    private final String interfaceName;

    public RemoveNbarInterfaceOp(String interfaceName) {
        // Null is rejected here so that the removal call and equality are never given a null name.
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
        return model.removeNbarEnabledInterface(interfaceName);
    }

    @Override
    public String toString() {
        return "RemoveNbarInterfaceOp[interfaceName=" + interfaceName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveNbarInterfaceOp)) {
            return false;
        }

        RemoveNbarInterfaceOp op = (RemoveNbarInterfaceOp) o;
        return Objects.equals(interfaceName, op.interfaceName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfaceName);
    }
}
