/*
 * A change operation that removes one Marking belonging to a given Mapping in a ConfigModel. The
 * constructor rejects a null mapping or a null marking, each with its own
 * IllegalArgumentException. performChange passes the pair to removeMarking and returns that call's
 * model. Two ops are equal only when both their mapping and their marking are equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveMarkingOp implements ChangeOp {

	private final Mapping mapping;
	private final Marking marking;

	public RemoveMarkingOp(final Mapping mapping,
	                       final Marking marking) {
		if (mapping == null) {
			throw new IllegalArgumentException("mapping is null");
		}
		if (marking == null) {
			throw new IllegalArgumentException("marking is null");
		}
		this.mapping = mapping;
		this.marking = marking;
	}

	public Mapping getMapping() {
		return mapping;
	}

	public Marking getMarking() {
		return marking;
	}

	@Override
	public ConfigModel performChange(final ConfigModel model) {
		return model.removeMarking(mapping, marking);
	}

	@Override
	public String toString() {
		return "RemoveMarkingOp[mapping=" + mapping //
				+ ",marking=" + marking + "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RemoveMarkingOp)) {
			return false;
		}
		RemoveMarkingOp op = (RemoveMarkingOp) o;
		// Both fields must match. The same marking under a different mapping makes a different op.
		return Objects.equals(mapping, op.mapping) && Objects.equals(marking, op.marking);
	}

	@Override
	public int hashCode() {
		// XOR of the two field hashes. Equal ops share both fields, so they always hash alike.
		return Objects.hashCode(mapping) ^ Objects.hashCode(marking);
	}
}
