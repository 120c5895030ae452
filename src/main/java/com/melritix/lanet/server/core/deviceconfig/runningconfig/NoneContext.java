/*
 * Marks the NONE config state; finishing it submits nothing to the ConfigChanger and throws
 * nothing.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class NoneContext implements IRunningConfigContext {

	@Override
	public ConfigState getConfigState() {
		return ConfigState.NONE;
	}

	/**
	 * The changer is never used here.
	 */
	@Override
	public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {

	}
}
