/*
 * Removes a given Nesting entity from a ConfigModel. The Nesting passed in is checked for null and
 * held in a final field, and performChange hands it to the model. Equality and hashing delegate to
 * the Nesting's own equals and hashCode, so two operations match exactly when their Nesting
 * objects do.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;

import java.util.Objects;

public final class RemoveNestingOp implements ChangeOp {
    private final Nesting nesting;

    public RemoveNestingOp(Nesting nesting) {
        if (nesting == null) {
            throw new IllegalArgumentException("nesting is null");
        }
        this.nesting = nesting;
    }

    public Nesting getNesting() {
        return nesting;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeNesting(nesting);
    }

    @Override
    public String toString() {
        return "RemoveNestingOp[nesting=" + nesting + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveNestingOp)) {
            return false;
        }

        RemoveNestingOp op = (RemoveNestingOp) o;
        // The field is non-null after construction, so this reduces to nesting.equals.
        return Objects.equals(nesting, op.nesting);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nesting);
    }
}
