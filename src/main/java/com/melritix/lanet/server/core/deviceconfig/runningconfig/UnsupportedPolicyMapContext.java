/*
 * Holds a fixed Policy while the POLICYMAP state is active. The policy is checked by
 * ValidationUtils when constructed and cannot be replaced afterwards, and finishing the state
 * submits no change.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class UnsupportedPolicyMapContext implements IRunningConfigContext {
	private final Policy policy;

	public UnsupportedPolicyMapContext(Policy policy) {
		ValidationUtils.checkNull(policy);

		this.policy = policy;
	}

	@Override
	public ConfigState getConfigState() {
		// Reports the same state as PolicymapContext, so the state alone does not tell the two
		// contexts apart.
		return ConfigState.POLICYMAP;
	}

	public Policy getPolicy() {
		return policy;
	}
	
	/**
	 * Ignores the changer, so the policy is never submitted from this context.
	 */
	@Override
	public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
	}

}
