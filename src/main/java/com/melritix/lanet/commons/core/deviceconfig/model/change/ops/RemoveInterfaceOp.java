/*
 * A change operation that removes an interface from a ConfigModel by name. Only a null name is
 * rejected, with IllegalArgumentException. Any other string, empty included, reaches
 * removeInterface unchanged. performChange returns whatever model removeInterface returns, and
 * this class does no lookup or logging of its own. Two ops are equal exactly when their interface
 * names are equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

public final class RemoveInterfaceOp implements ChangeOp {

	private final String interfaceName;

	public RemoveInterfaceOp(final String interfaceName) {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interfaceName is null");
		}
		this.interfaceName = interfaceName;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	@Override
	public ConfigModel performChange(final ConfigModel model) {
		return model.removeInterface(interfaceName);
	}

	@Override
	public String toString() {
		return "RemoveInterfaceOp[interfaceName=" + interfaceName + "]";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof RemoveInterfaceOp)) {
			return false;
		}
		RemoveInterfaceOp op = (RemoveInterfaceOp) o;
		return Objects.equals(interfaceName, op.interfaceName);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(interfaceName);
	}
}
