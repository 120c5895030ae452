/*
 * Holds one ACL entity together with its ordered command list as a single value that never changes
 * after construction. The constructor rejects a null ACL or list and stores the commands through
 * CollectionUtils.toImmutableList, and the getter hands out that stored list. Each setter returns
 * this when the new value equals the current one and otherwise builds a fresh model, so an edit
 * never alters an existing instance. Equality and hash codes combine both parts.
 */
package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Represents an immutable aggregate access control list (ACL) model.
 */
@Immutable
public final class AclModel implements Serializable {
    private final Acl acl;
    private final ImmutableList<AclCommand> aclCommands;

    public AclModel(Acl acl, List<AclCommand> aclCommands) {
        if (acl == null)
            throw new IllegalArgumentException("acl is null");
        if (aclCommands == null)
            throw new IllegalArgumentException("aclCommands is null");
        this.acl = acl;
        this.aclCommands = CollectionUtils.toImmutableList(aclCommands);
    }

    public Acl getAcl() {
        return acl;
    }

    /**
     * Passing null does not return this, because Objects.equals of a non-null acl and null is
     * false; it reaches the constructor's check and throws IllegalArgumentException.
     */
    public AclModel setAcl(Acl acl) {
        if (Objects.equals(this.acl, acl))
            return this;
        return new AclModel(acl, aclCommands);
    }

    public List<AclCommand> getAclCommands() {
        return aclCommands;
    }

    /**
     * Null behaves as in setAcl; a different list goes through the constructor and is converted
     * again with toImmutableList.
     */
    public AclModel setAclCommands(List<AclCommand> aclCommands) {
        if (Objects.equals(this.aclCommands, aclCommands))
            return this;
        return new AclModel(acl, aclCommands);
    }

    @Override
    public String toString() {
        return "AclModel[acl=" + acl + ",aclCommands=" + aclCommands + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AclModel))
            return false;
        AclModel am = (AclModel)o;
        return Objects.equals(acl, am.acl) &&
                Objects.equals(aclCommands, am.aclCommands);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(acl) ^
                Objects.hashCode(aclCommands);
    }
}
