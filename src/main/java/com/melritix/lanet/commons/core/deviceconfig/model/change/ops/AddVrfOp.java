/*
 * A change operation that adds one Vrf to a ConfigModel: performChange passes it to model.addVrf
 * and returns the model that call returns. Ops are equal when their Vrf objects are, so a list of
 * ops can be compared or deduplicated by value.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Adds a VRF definition to the model. The model rejects a name that is already present.
 */
@Immutable
public final class AddVrfOp implements ChangeOp {

    private final Vrf vrf;

    public AddVrfOp(Vrf vrf) {
        // Refused with IllegalArgumentException before construction finishes, so addVrf never sees
        // null from this op.
        if (vrf == null) {
            throw new IllegalArgumentException("vrf is null");
        }
        this.vrf = vrf;
    }

    public Vrf getVrf() {
        return vrf;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.addVrf(vrf);
    }

    @Override
    public String toString() {
        return "AddVrfOp[vrf=" + vrf + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AddVrfOp)) {
            return false;
        }
        AddVrfOp op = (AddVrfOp) o;
        // The field is never null, so this is just Vrf.equals on the two held objects.
        return Objects.equals(vrf, op.vrf);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(vrf);
    }
}
