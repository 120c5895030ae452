/*
 * Carries one MlsQos value and applies it to the config model as a whole rather than to a named
 * interface, via ConfigModel.setMlsQos. The returned model is whatever that setter returns.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQos;

import java.util.Objects;

public final class ChangeMlsQosOp implements ChangeOp {

    private final MlsQos mlsQos;

    public ChangeMlsQosOp(MlsQos mlsQos) {
        // There is no null check. A null MlsQos is stored, forwarded by performChange, and equal
        // only to another op that also holds null.
        this.mlsQos = mlsQos;
    }

    public MlsQos getMlsQos() {
        return mlsQos;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.setMlsQos(mlsQos);
    }

    @Override
    public String toString() {
        return "ChangeMlsQosOp[mlsQos=" + mlsQos + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeMlsQosOp)) {
            return false;
        }
        ChangeMlsQosOp other = (ChangeMlsQosOp) o;
        return Objects.equals(mlsQos, other.mlsQos);
    }

    @Override
    public int hashCode() {
        // Equal ops share a hash because both reduce to the MlsQos hash, with null giving 0.
        return Objects.hashCode(mlsQos);
    }
}
