/*
 * Records a rename of a policy from oldName to newName and applies it by calling the ConfigModel's
 * setPolicyName with both names, returning the result. Both names are required, and two ops are
 * equal only when each name matches in the same role.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

public class RenamePolicyOp implements ChangeOp {
    private String oldName;
    private String newName;

    /**
     * The names are not compared, so oldName equal to newName is accepted and passed to the model
     * as is.
     */
    public RenamePolicyOp(String oldName, String newName) {
        if (oldName == null) {
            throw new IllegalArgumentException("oldName is null");
        }
        if (newName == null) {
            throw new IllegalArgumentException("newName is null");
        }
        this.oldName = oldName;
        this.newName = newName;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.setPolicyName(oldName, newName);
    }

    @Override
    public String toString() {
        return "RenamePolicyOp[oldName=" + oldName + ",newName=" + newName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RenamePolicyOp)) return false;

        RenamePolicyOp op = (RenamePolicyOp) o;

        return Objects.equals(oldName, op.oldName) &&
                Objects.equals(newName, op.newName);
    }

    @Override
    public int hashCode() {
        // XOR makes the hash symmetric: renaming a to b and b to a hash alike yet are unequal, and
        // equal names hash to 0.
        return Objects.hashCode(oldName) ^ Objects.hashCode(newName);
    }

}
