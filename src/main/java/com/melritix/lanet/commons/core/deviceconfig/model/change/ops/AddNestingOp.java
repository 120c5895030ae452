/*
 * Wraps one Nesting as a change operation: performChange hands it to ConfigModel.addNesting and
 * returns the model that call produces. Equality and hashing rest only on the nesting, so two ops
 * built from equal nestings are interchangeable as keys in sets and maps.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;

import java.util.Objects;

/**
 * A change operation that adds a nesting to the config model.
 */
public final class AddNestingOp implements ChangeOp {
    private final Nesting nesting;

    public AddNestingOp(Nesting nesting) {
        // Rejecting null here lets performChange pass the field on without checking it again.
        if (nesting == null) throw new IllegalArgumentException("nesting is null");

        this.nesting = nesting;
    }

    public Nesting getNesting() {
        return nesting;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.addNesting(nesting);
    }

    @Override
    public String toString() {
        return "AddNestingOp[nesting=" + nesting + "]";
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;

        if (!(that instanceof AddNestingOp))
            return false;

        AddNestingOp thatOp = (AddNestingOp) that;
        return Objects.equals(this.nesting, thatOp.nesting);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nesting);
    }
}
