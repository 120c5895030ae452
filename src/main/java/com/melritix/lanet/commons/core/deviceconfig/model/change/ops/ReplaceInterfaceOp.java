/*
 * Carries a whole Interface entity and, when applied, hands it to the ConfigModel's
 * replaceInterface, returning that call's result. Equality and hashing depend only on the wrapped
 * Interface, through its own equals and hashCode.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;

import java.util.Objects;

public final class ReplaceInterfaceOp implements ChangeOp {
    private final Interface interfac;

    /**
     * A null Interface throws IllegalArgumentException here, so getInterface and performChange
     * never see null.
     */
    public ReplaceInterfaceOp(Interface interfac) {
        if (interfac == null) {
            throw new IllegalArgumentException("interface_ is null");
        }
        this.interfac = interfac;
    }

    public Interface getInterface() {
        return interfac;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.replaceInterface(interfac);
    }

    @Override
    public String toString() {
        return "ReplaceInterfaceOp[interface=" + interfac + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReplaceInterfaceOp)) return false;

        ReplaceInterfaceOp op = (ReplaceInterfaceOp) o;

        // Two ops are equal exactly when their Interface objects are equal by Interface's own
        // equals.
        return Objects.equals(interfac, op.interfac);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(interfac);
    }
}
