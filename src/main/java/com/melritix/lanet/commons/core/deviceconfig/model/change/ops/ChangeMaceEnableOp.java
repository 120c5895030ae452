/*
 * Sets the mace-enabled flag on one named interface of a config model. It reads the interface,
 * builds an updated one with the new flag and replaces it in the model. Whenever there is nothing
 * to change, the model passed in is returned unchanged.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;

import java.util.Objects;

public class ChangeMaceEnableOp implements ChangeOp {
    private final String interfaceName;
    private final boolean maceEnable;

    public ChangeMaceEnableOp(String interfaceName, boolean maceEnable) {
        this.interfaceName = interfaceName;
        this.maceEnable = maceEnable;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        // replace interface
        if (configModel.hasInterface(interfaceName)) {
            Interface itf = configModel.getInterface(interfaceName);
            // Skipping when the flag already matches avoids building a new interface and model,
            // and the same model reference comes back.
            if (itf.isMaceEnabled() != this.maceEnable) {
                // The Interface returned by setMaceEnabled is the one handed to replaceInterface;
                // the model is reassigned to that call's result.
                itf = itf.setMaceEnabled(this.maceEnable);
                configModel = configModel.replaceInterface(itf);
            }
        }
        return configModel;

    }

    @Override
    public String toString() {
        return "ChangeMaceEnableOp[interfaceName=" + interfaceName + ", maceEnable=" + maceEnable + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeMaceEnableOp)) {
            return false;
        }
        ChangeMaceEnableOp other = (ChangeMaceEnableOp) o;
        return Objects.equals(interfaceName, other.interfaceName)
                && maceEnable == other.maceEnable;
    }

    @Override
    public int hashCode() {
        // A true flag flips the lowest bit of the name's hash. For example, a name hashing to 10
        // gives 11 when enabling and 10 when disabling.
        return Objects.hashCode(interfaceName) ^ (maceEnable ? 1 : 0);
    }
}
