/*
 * Carries a whole entity Class and, when applied, hands it to the ConfigModel's replaceClass,
 * returning that call's result. Equality and hashing depend only on the wrapped entity, through
 * its own equals and hashCode.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

public final class ReplaceClassOp implements ChangeOp {
    /**
     * Written with the full package name so that it refers to the model entity and not to
     * java.lang.Class.
     */
    private final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz;

    /**
     * A null entity throws IllegalArgumentException, so getClazz and performChange never see null.
     */
    public ReplaceClassOp(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz is null");
        }
        this.clazz = clazz;
    }

    public com.melritix.lanet.commons.core.deviceconfig.model.entity.Class getClazz() {
        return clazz;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.replaceClass(clazz);
    }

    @Override
    public String toString() {
        return "ReplaceClassOp[class=" + clazz + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReplaceClassOp)) return false;

        ReplaceClassOp op = (ReplaceClassOp) o;

        return Objects.equals(clazz, op.clazz);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(clazz);
    }
}
