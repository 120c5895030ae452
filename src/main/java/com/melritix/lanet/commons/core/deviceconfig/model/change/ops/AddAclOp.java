/*
 * A change operation that adds one Acl to a ConfigModel: performChange passes the held acl to
 * model.addAcl and returns whatever model that call returns. The op is a value, equal to any other
 * AddAclOp holding an equal Acl, so duplicate ops compare and hash alike.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Adds an acl header to the model; its rules are added separately by id.
 */
@Immutable
public final class AddAclOp implements ChangeOp {

    private final Acl acl;

    public AddAclOp(Acl acl) {
        // A null acl is refused here with IllegalArgumentException, so performChange never hands
        // null to the model.
        if (acl == null) {
            throw new IllegalArgumentException("acl is null");
        }
        this.acl = acl;
    }

    public Acl getAcl() {
        return acl;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.addAcl(acl);
    }

    @Override
    public String toString() {
        return "AddAclOp[acl=" + acl + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AddAclOp)) {
            return false;
        }
        AddAclOp op = (AddAclOp) o;
        // acl is never null, so this defers to Acl.equals, which compares id and type.
        return Objects.equals(acl, op.acl);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(acl);
    }
}
