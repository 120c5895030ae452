/*
 * Records one change that appends an ACL command to an ACL in a ConfigModel. The constructor
 * refuses null arguments. performChange passes the ACL's id, not the Acl object, together with the
 * command to ConfigModel.addAclCommand, and returns the model that call yields. Equality and
 * hashing use both fields, so two ops built from equal ACLs and equal commands compare equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Add a command to an acl.
 */
@Immutable
public final class AddAclCommandOp implements ChangeOp {

    private final Acl acl;
    private final AclCommand aclCommand;

    /**
     * Both checks run before either field is set, so no instance can exist with a null ACL or a
     * null command.
     */
    public AddAclCommandOp(Acl acl, AclCommand aclCommand) {
        if (acl == null) {
            throw new IllegalArgumentException("acl is null");
        }

        if (aclCommand == null) {
            throw new IllegalArgumentException("aclCommand is null");
        }

        this.acl = acl;
        this.aclCommand = aclCommand;
    }

    public Acl getAcl() {
        return acl;
    }

    public AclCommand getAclCommand() {
        return aclCommand;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // Only the ACL's id is handed to the model, so the target ACL is chosen by id alone; no
        // other field of the held Acl is passed.
        return model.addAclCommand(acl.getId(), aclCommand);
    }

    @Override
    public String toString() {
        return "AddAclCommandOp[acl=" + acl + ",aclEntry=" + aclCommand + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AddAclCommandOp)) {
            return false;
        }

        AddAclCommandOp op = (AddAclCommandOp) o;

        return Objects.equals(acl, op.acl) && Objects.equals(aclCommand, op.aclCommand);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(acl) ^ Objects.hashCode(aclCommand);
    }
}
