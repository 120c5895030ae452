/*
 * A change operation that removes one InterfaceRelation from a ConfigModel. The relation object
 * itself is stored, after a null check that throws IllegalArgumentException, and is handed whole
 * to removeInterfaceRelation. How that relation is matched inside the model is decided there, not
 * here. equals and hashCode delegate to InterfaceRelation, so op equality follows relation
 * equality.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;

import java.util.Objects;

public final class RemoveInterfaceRelationOp implements ChangeOp {

	private final InterfaceRelation relation;

	public RemoveInterfaceRelationOp(final InterfaceRelation relation) {
		if (relation == null) {
			throw new IllegalArgumentException("relation is null");
		}
		this.relation = relation;
	}

	public InterfaceRelation getInterfaceRelation() {
		return relation;
	}

	@Override
	public ConfigModel performChange(final ConfigModel model) {
		return model.removeInterfaceRelation(relation);
	}

	@Override
	public String toString() {
		return "RemoveInterfaceRelationOp[relation=" + relation + "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RemoveInterfaceRelationOp)) {
			return false;
		}
		RemoveInterfaceRelationOp op = (RemoveInterfaceRelationOp) o;
		return Objects.equals(relation, op.relation);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(relation);
	}
}
