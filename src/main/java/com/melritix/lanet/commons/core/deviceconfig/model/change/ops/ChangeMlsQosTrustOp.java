/*
 * Records an mls qos trust setting for a named interface and applies it through
 * ConfigModel.setMlsQosTrust, returning the model that call yields. The name is required, while a
 * null trust value is accepted and passed on unchanged. Equality and hashing cover both fields.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQosTrust;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ChangeMlsQosTrustOp implements ChangeOp {

    private final String interfaceName;
    private final MlsQosTrust mlsQosTrust;

    public ChangeMlsQosTrustOp(String interfaceName, MlsQosTrust mlsQosTrust) {
        // The check runs before either field is assigned, so every constructed op is tied to a
        // non-null interface name.
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        this.interfaceName = interfaceName;
        this.mlsQosTrust = mlsQosTrust;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public MlsQosTrust getMlsQosTrust() {
        return mlsQosTrust;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        // Both values go to the setter in one call; the op does not first test whether the
        // interface exists.
        return configModel.setMlsQosTrust(interfaceName, mlsQosTrust);
    }

    @Override
    public String toString() {
        return "ChangeMlsQosTrustOp[interfaceName=" + interfaceName + ",mlsQosTrust=" + mlsQosTrust + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeMlsQosTrustOp)) {
            return false;
        }
        ChangeMlsQosTrustOp other = (ChangeMlsQosTrustOp) o;
        return Objects.equals(interfaceName, other.interfaceName)
                && Objects.equals(mlsQosTrust, other.mlsQosTrust);
    }

    @Override
    public int hashCode() {
        // When the name and trust value have the same hash, the XOR is 0. This still agrees with
        // equals, because equal ops produce equal inputs.
        return Objects.hashCode(interfaceName) ^ Objects.hashCode(mlsQosTrust);
    }
}
