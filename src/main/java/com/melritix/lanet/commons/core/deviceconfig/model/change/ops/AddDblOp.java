/*
 * A change operation that applies one Dbl to a ConfigModel: performChange passes it to
 * model.addDbl and returns the model that call returns. Two AddDblOp objects are equal when their
 * Dbl values are, which comes down to equal mappings.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Sets dynamic buffer limiting on the mapping the dbl names.
 */
@Immutable
public final class AddDblOp implements ChangeOp {

    private final Dbl dbl;

    public AddDblOp(Dbl dbl) {
        // Refusing null here means the model's addDbl is never called with null from this op.
        if (dbl == null) {
            throw new IllegalArgumentException("dbl is null");
        }
        this.dbl = dbl;
    }

    public Dbl getDbl() {
        return dbl;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.addDbl(dbl);
    }

    @Override
    public String toString() {
        return "AddDblOp[dbl=" + dbl + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AddDblOp)) {
            return false;
        }
        AddDblOp op = (AddDblOp) o;
        // Dbl.equals compares only the mapping, so ops built from separate Dbl objects over equal
        // mappings are equal.
        return Objects.equals(dbl, op.dbl);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(dbl);
    }
}
