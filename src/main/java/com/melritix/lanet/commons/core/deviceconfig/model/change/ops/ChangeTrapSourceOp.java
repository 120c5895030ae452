/*
 * Holds one trap source string and, when performChange runs, hands it to the model's
 * setTrapSource, returning whatever model that call returns. Equality, hashing and toString depend
 * on the trap source alone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

public final class ChangeTrapSourceOp implements ChangeOp {
    private final String trapSource;

    /**
     * Construct a change operation that changes the trap source.
     *
     * @param trapSource the new trap source
     */
    public ChangeTrapSourceOp(String trapSource) {
        // No null check is made here, so a null trap source is stored and later passed unchanged
        // to setTrapSource.
        this.trapSource = trapSource;
    }

    public String getTrapSource() {
        return trapSource;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.setTrapSource(trapSource);
    }

    @Override
    public String toString() {
        return "ChangeTrapSourceOp[" + "trapSource=" + trapSource + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeTrapSourceOp)) {
            return false;
        }
        ChangeTrapSourceOp op = (ChangeTrapSourceOp) o;
        // Objects.equals makes two ops with null trap sources equal, which matches hashCode
        // returning 0 for null.
        return Objects.equals(trapSource, op.trapSource);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(trapSource);
    }
}
