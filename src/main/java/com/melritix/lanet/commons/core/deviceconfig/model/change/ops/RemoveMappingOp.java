/*
 * A change operation that removes a Mapping from a ConfigModel. The mapping is required to be
 * non-null at construction, which throws IllegalArgumentException otherwise, and is passed as is
 * to removeMapping. performChange returns the model that removeMapping returns. Equality and hash
 * follow Mapping's own equals and hashCode.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;

import java.util.Objects;

public final class RemoveMappingOp implements ChangeOp {

	private final Mapping mapping;

	public RemoveMappingOp(final Mapping mapping) {
		if (mapping == null) {
			throw new IllegalArgumentException("mapping is null");
		}
		this.mapping = mapping;
	}

	public Mapping getMapping() {
		return mapping;
	}

	@Override
	public ConfigModel performChange(final ConfigModel model) {
		return model.removeMapping(mapping);
	}

	@Override
	public String toString() {
		return "RemoveMappingOp[mapping=" + mapping + "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RemoveMappingOp)) {
			return false;
		}
		RemoveMappingOp op = (RemoveMappingOp) o;
		return Objects.equals(mapping, op.mapping);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mapping);
	}
}
