/*
 * Holds the Policy and the class name being parsed while the POLICYMAP state is active, and both
 * can be replaced through setters. Finishing the state submits no change.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class PolicymapContext implements IRunningConfigContext {
	private Policy policy;
	private String className;
	
	/**
	 * Neither argument is checked, so either one may be null.
	 */
	public PolicymapContext(Policy policy, String className) {
		this.policy = policy;
		this.className = className;
	}

	@Override
	public ConfigState getConfigState() {
		return ConfigState.POLICYMAP;
	}

	public Policy getPolicy() {
		return policy;
	}
	
	public String getClassName() {
		return className;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public void setClassName(String className) {
		this.className = className;
	}
	
	/**
	 * Does nothing with the changer, so any updates to the policy must be applied elsewhere.
	 */
	@Override
	public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
	}
	
}
