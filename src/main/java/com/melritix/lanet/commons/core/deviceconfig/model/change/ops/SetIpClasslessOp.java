/*
 * Carries a single boolean that, when the op is applied, is handed to the model's
 * setIsIpClassless, returning the model that call yields. Ops with the same flag are equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class SetIpClasslessOp implements ChangeOp {
    private final boolean isIpClassless;

    public SetIpClasslessOp(boolean isIpClassless) {
        this.isIpClassless = isIpClassless;
    }

    public boolean isIpClassless() {
        return isIpClassless;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // The flag is passed as is; both true and false are valid values to set.
        return model.setIsIpClassless(isIpClassless);
    }

    @Override
    public String toString() {
        return "SetIpClasslessOp[ipIpClassless=" + isIpClassless + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SetIpClasslessOp)) {
            return false;
        }

        SetIpClasslessOp op = (SetIpClasslessOp)o;
        return isIpClassless == op.isIpClassless;
    }

    @Override
    public int hashCode() {
        // Boxes the boolean and uses Boolean.hashCode, so true hashes to 1231 and false to 1237,
        // matching equals above.
        return Objects.hashCode(isIpClassless);
    }
}
