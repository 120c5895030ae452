/*
 * Wraps one interface relation as a change that adds it to a ConfigModel through
 * ConfigModel.addInterfaceRelation, returning the model that call yields. Null is refused at
 * construction. Equality and hashing follow the relation alone, so two ops built from equal
 * relations compare equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;

import java.util.Objects;

public final class AddInterfaceRelationOp implements ChangeOp {
    private final InterfaceRelation relation;

    /**
     * This null check is the only validation; the relation's contents are passed on to the model
     * unchecked.
     */
    public AddInterfaceRelationOp(InterfaceRelation relation) {
        if (relation == null) {
            throw new IllegalArgumentException("relation is null");
        }
        this.relation = relation;
    }

    public InterfaceRelation getInterfaceRelation() {
        return relation;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.addInterfaceRelation(relation);
    }

    @Override
    public String toString() {
        return "AddInterfaceRelationOp[relation=" + relation + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AddInterfaceRelationOp)) {
            return false;
        }

        AddInterfaceRelationOp op = (AddInterfaceRelationOp) o;

        return Objects.equals(relation, op.relation);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(relation);
    }
}
