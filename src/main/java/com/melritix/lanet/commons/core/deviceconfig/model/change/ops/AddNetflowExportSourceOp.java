/*
 * Names the interface to use as NetFlow export source; performChange calls setNetFlowExportSource
 * with it and returns the model that call produces. Although the class name says Add, the model
 * call is a setter, and equality and hashing depend only on the interface name.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddNetflowExportSourceOp implements ChangeOp {

    private final String interfaceName;

    public AddNetflowExportSourceOp(String interfaceName) {
        // Null is refused; the name is otherwise forwarded as given, the empty string included.
        if (interfaceName == null) throw new IllegalArgumentException("interfaceName is null");

        this.interfaceName = interfaceName;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.setNetFlowExportSource(interfaceName);
    }

    @Override
    public String toString() {
        return "AddNetflowExportSource[interfaceName=" + interfaceName + "]";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;

        if (!(that instanceof AddNetflowExportSourceOp))
            return false;

        AddNetflowExportSourceOp thatOp = (AddNetflowExportSourceOp) that;
        return Objects.equals(this.interfaceName, thatOp.interfaceName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfaceName);
    }
}
