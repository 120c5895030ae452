package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import net.jcip.annotations.Immutable;

/**
 * Removes the IP flow top-talkers config; the op carries no state.
 */
@Immutable
public final class RemoveFlowTopTalkersOp implements ChangeOp {

	public RemoveFlowTopTalkersOp() {
	}

	@Override
	public ConfigModel performChange(final ConfigModel model) {
		return model.removeIpFlowTopTalkers();
	}

	@Override
	public String toString() {
		return "RemoveFlowTopTalkersOp[]";
	}

	@Override
	public boolean equals(final Object o) {
		// All instances are equal since the op carries no state; the constant hash agrees with that.
		return o instanceof RemoveFlowTopTalkersOp;
	}

	@Override
	public int hashCode() {
		return 974546745;
	}
}
