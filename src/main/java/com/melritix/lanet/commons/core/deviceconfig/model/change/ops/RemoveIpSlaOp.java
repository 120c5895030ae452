/*
 * A change operation that removes an IP SLA entry from a ConfigModel by its string id. The
 * constructor rejects only a null id, with IllegalArgumentException. performChange forwards the id
 * to removeIpSla and returns that call's model. equals and hashCode use the id alone, so two ops
 * for the same id compare equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Removes existing IP Sla.
 */
@Immutable
public class RemoveIpSlaOp implements ChangeOp {

	private final String id;

	public RemoveIpSlaOp(final String id) {
		if (id == null) {
			throw new IllegalArgumentException("number is null");
		}
		this.id = id;
	}

	public String getId() {
		return id;
	}

	@Override
	public ConfigModel performChange(final ConfigModel model) {
		return model.removeIpSla(id);
	}

	@Override
	public String toString() {
		return "RemoveIpSlaOp[" //
				+ "id=" + id
				+ "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RemoveIpSlaOp)) {
			return false;
		}
		RemoveIpSlaOp op = (RemoveIpSlaOp) o;
		return Objects.equals(id, op.id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
