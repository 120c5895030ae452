/*
 * Records a switchport configuration for a named interface and applies it with
 * ConfigModel.setSwitchportConfig, returning the model that call yields. The name must be non-null
 * at construction, while the SwitchportConfig may be null and is passed on unchanged. equals and
 * hashCode both read the name and the config, so a hash-based set treats ops with equal pairs as
 * one entry.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SwitchportConfig;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ChangeSwitchportConfigOp implements ChangeOp {

    private final String interfaceName;
    private final SwitchportConfig switchportConfig;

    public ChangeSwitchportConfigOp(String interfaceName, SwitchportConfig switchportConfig) {
        // The check runs before any field is assigned, so a failed construction leaves no partly
        // built op.
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        this.interfaceName = interfaceName;
        this.switchportConfig = switchportConfig;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public SwitchportConfig getSwitchportConfig() {
        return switchportConfig;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        // The op does not look up the interface first. What happens when the named interface is
        // absent is left to setSwitchportConfig.
        return configModel.setSwitchportConfig(interfaceName, switchportConfig);
    }

    @Override
    public String toString() {
        return "ChangeSwitchportConfigOp[interfaceName=" + interfaceName + ",switchportConfig=" + switchportConfig + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeSwitchportConfigOp)) {
            return false;
        }
        ChangeSwitchportConfigOp other = (ChangeSwitchportConfigOp) o;
        return Objects.equals(interfaceName, other.interfaceName)
                && Objects.equals(switchportConfig, other.switchportConfig);
    }

    @Override
    public int hashCode() {
        // The XOR of both hashes matches equals: a null config adds 0, and equal name and config
        // hashes cancel to 0.
        return Objects.hashCode(interfaceName) ^ Objects.hashCode(switchportConfig);
    }
}
