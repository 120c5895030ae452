package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Inserts a command into one acl's entry list. For example, inserting x at index 2 into [a, b, c]
 * gives [a, b, x, c], and index 3 appends.
 */
@Immutable
public final class InsertAclCommandOp implements ChangeOp {
    private final String aclId;
    private final int index;
    private final AclCommand aclCommand;

    /**
     * Construct a change operation that inserts the given acl command into the
     * acl with the given id at the given position in its entrylist. The index affects
     * the intrinsic ordering of the elements in the acl's list. That is, all
     * elements with larger indices will be pushed back in order to make space
     * for the new element.
     *
     * @param aclId      the id of the acl whose list should have an element inserted into. Cannot be null.
     * @param index      the index at which the new element should be inserted. Must be non-negative. May equal the size of the list, which is akin to appending.
     * @param aclCommand cannot be null
     */
    public InsertAclCommandOp(String aclId, int index, AclCommand aclCommand) {
        if (aclId == null) {
            throw new IllegalArgumentException("aclId is null");
        }
        // Only the lower bound is checked here. An index past the list's size is not caught until
        // the model applies the op.
        if (index < 0) {
            throw new IllegalArgumentException("index is negative");
        }
        if (aclCommand == null) {
            throw new IllegalArgumentException("aclCommand is null");
        }
        this.aclId = aclId;
        this.index = index;
        this.aclCommand = aclCommand;
    }

    public String getAclId() {
        return aclId;
    }

    public int getIndex() {
        return index;
    }

    public AclCommand getAclCommand() {
        return aclCommand;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.insertAclCommand(aclId, index, aclCommand);
    }

    @Override
    public String toString() {
        return "InsertAclEntryOp[aclId=" + aclId + ",index=" + index + ",aclCommand=" + aclCommand + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InsertAclCommandOp)) {
            return false;
        }
        InsertAclCommandOp op = (InsertAclCommandOp) o;
        return Objects.equals(aclId, op.aclId) && index == op.index && Objects.equals(aclCommand, op.aclCommand);
    }

    @Override
    public int hashCode() {
        // XOR of the three field hashes keeps hashCode consistent with equals, since equal ops
        // share aclId, index and command.
        return Objects.hashCode(aclId) ^ index ^ Objects.hashCode(aclCommand);
    }
}
