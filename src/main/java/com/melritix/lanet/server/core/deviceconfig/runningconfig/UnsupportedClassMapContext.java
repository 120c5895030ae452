/*
 * Holds a class-map entity while the CLASSMAP state is active, so later lines can reach it through
 * getClazz. Finishing the state submits no change.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

public class UnsupportedClassMapContext implements IRunningConfigContext {
	/**
	 * Fully qualified so it does not clash with java.lang.Class.
	 */
	private com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz;

	public UnsupportedClassMapContext(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) {
		this.clazz = clazz;
	}

	@Override
	public ConfigState getConfigState() {
		return ConfigState.CLASSMAP;
	}

	public com.melritix.lanet.commons.core.deviceconfig.model.entity.Class getClazz() {
		return clazz;
	}

	public void setClazz(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz) {
		this.clazz = clazz;
	}

	/**
	 * Ignores the changer, so the held class-map is never submitted from this context.
	 */
	@Override
	public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
	}
}
