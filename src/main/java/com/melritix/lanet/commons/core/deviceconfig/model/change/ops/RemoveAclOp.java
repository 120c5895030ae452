/*
 * Names one ACL by id and, when performChange runs, asks the model to remove it through removeAcl,
 * returning the model that call gives back. The id is the only state, so equality, hashing and
 * toString all derive from it.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveAclOp implements ChangeOp {
    private final String aclId;

    /** Remove the acl with the given id and all of its contents from the
     *  running-config of a device the next time when performed.
     */
    public RemoveAclOp(String aclId) {
        // A null id is rejected at construction, so every op holds a non-null id.
        if (aclId == null) {
            throw new IllegalArgumentException("aclId is null");
        }
        this.aclId = aclId;
    }

    public String getAclId() {
        return aclId;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // The id is not checked against the model first; how a missing id is handled is left to
        // removeAcl.
        return model.removeAcl(aclId);
    }

    @Override
    public String toString() {
        return "RemoveAclOp[aclId=" + aclId + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RemoveAclOp)) {
            return false;
        }
        RemoveAclOp op = (RemoveAclOp) o;
        return Objects.equals(aclId, op.aclId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(aclId);
    }
}
