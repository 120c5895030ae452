/*
 * A change operation that removes a frame relay map class from a ConfigModel by its name. A null
 * name throws IllegalArgumentException in the constructor. An empty name is accepted and passed on
 * as is. performChange delegates to removeFrameRelayMapClass and returns the model that call gives
 * back. equals and hashCode use only the name, so two ops for the same class compare equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveFrameRelayMapClassOp implements ChangeOp {

	private final String mapClassName;

	public RemoveFrameRelayMapClassOp(final String mapClassName) {
		if (mapClassName == null) {
			throw new IllegalArgumentException("className is null");
		}
		this.mapClassName = mapClassName;
	}

	public String getMapClassName() {
		return mapClassName;
	}

	@Override
	public ConfigModel performChange(final ConfigModel model) {
		return model.removeFrameRelayMapClass(mapClassName);
	}

	@Override
	public String toString() {
		return "RemoveFrameRelayMapClassOp[mapClassName=" + mapClassName + "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RemoveFrameRelayMapClassOp)) {
			return false;
		}
		RemoveFrameRelayMapClassOp op = (RemoveFrameRelayMapClassOp) o;
		return Objects.equals(mapClassName, op.mapClassName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mapClassName);
	}
}
