/*
 * Wraps one Vrf as a change operation; applying it returns the result of the model's replaceVrf
 * for that Vrf. Equality and hashing depend only on the wrapped Vrf.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;

import java.util.Objects;

public final class ReplaceVrfOp implements ChangeOp {

    private final Vrf vrf;

    /**
     * A null Vrf is refused here, before it can reach the model.
     */
    public ReplaceVrfOp(Vrf vrf) {
        if (vrf == null)
            throw new IllegalArgumentException("vrf is null");

        this.vrf = vrf;
    }

    public Vrf getVrf() {
        return vrf;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // Delegates to ConfigModel, which decides how the Vrf replaces existing data.
        return model.replaceVrf(vrf);
    }

    @Override
    public String toString() {
        return "ReplaceVrfOp[vrf=" + vrf + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReplaceVrfOp)) {
            return false;
        }

        ReplaceVrfOp op = (ReplaceVrfOp)o;
        return Objects.equals(vrf, op.vrf);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(vrf);
    }

}
