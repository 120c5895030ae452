/*
 * Carries one IWAN domain entity and applies it through a single call to
 * ConfigModel.setIwanDomainEntity. Unlike the name-keyed add-or-edit ops, it makes no existence
 * check, so adding and editing take the same path. Equality and hashing use the held entity alone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class AddEditIwanDomainEntityOp implements ChangeOp {
    private final IwanDomainEntity iwanDomainEntity;

    /**
     * Only the entity itself is checked for null; none of its fields are validated here.
     */
    public AddEditIwanDomainEntityOp(IwanDomainEntity iwanDomainEntity) {
        ValidationUtils.checkNull(iwanDomainEntity, "iwanDomainEntity cannot be null!");
        this.iwanDomainEntity = iwanDomainEntity;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.setIwanDomainEntity(iwanDomainEntity);
    }

    @Override
    public String toString() {
        return "AddEditIwanDomainEntityOp[iwanDomainEntity=" + iwanDomainEntity + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AddEditIwanDomainEntityOp)) {
            return false;
        }

        AddEditIwanDomainEntityOp op = (AddEditIwanDomainEntityOp) o;

        return Objects.equals(iwanDomainEntity, op.iwanDomainEntity);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(iwanDomainEntity);
    }
}
