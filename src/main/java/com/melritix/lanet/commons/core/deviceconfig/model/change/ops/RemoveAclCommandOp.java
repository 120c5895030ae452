package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Removes one entry, by position, from the acl with id aclId. For example, removing index 1 from
 * [a, b, c] leaves [a, c], and later entries shift down by one.
 */
@Immutable
public final class RemoveAclCommandOp implements ChangeOp {
    private final String aclId;
    private final int index;

    /**
     * Construct a change operation that removes the acl entry from the
     * acl with the given id at the given position in its entrylist. The remaining
     * elements will be pushed back to fill the vacuum.
     *
     * @param aclId the id of the acl whose list should have an element removed. Cannot be null.
     * @param index Must be non-negative.
     */
    public RemoveAclCommandOp(String aclId, int index) {
        if (aclId == null) {
            throw new IllegalArgumentException("aclId is null");
        }
        // Only negative indexes are rejected here. An index past the end of the list is left for
        // the model to handle.
        if (index < 0) {
            throw new IllegalArgumentException("index is negative");
        }
        this.aclId = aclId;
        this.index = index;
    }

    public String getAclId() {
        return aclId;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.removeAclCommand(aclId, index);
    }

    @Override
    public String toString() {
        return "RemoveAclCommandOp[aclId=" + aclId + ",index=" + index + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RemoveAclCommandOp)) {
            return false;
        }
        RemoveAclCommandOp op = (RemoveAclCommandOp) o;
        return Objects.equals(aclId, op.aclId) && index == op.index;
    }

    @Override
    public int hashCode() {
        // XOR of the id's hash and index stays consistent with equals.
        return Objects.hashCode(aclId) ^ index;
    }
}
