package com.melritix.lanet.commons.core.deviceconfig.update;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;

import java.util.List;

/**
 * Derives device updates from two ConfigModel instances. isCompatible and checkCompatible both
 * test compatibility; checkCompatible returns the reason as an IncompatibleConfigException value
 * instead of throwing it. getUpdateCommands throws that exception when the models cannot be
 * reconciled.
 */
public interface UpdateGenerator {

	/**
	 * Tests if two cbQoS configuration instances can be update compatible
	 *
	 * @param oldConfig Current configuration model.
	 * @param newConfig Target configuration model.
	 * @return true if compatible
	 */
	boolean isCompatible(ConfigModel oldConfig, ConfigModel newConfig);

	/**
	 * Tests if two cbQoS configuration instances can be update compatible with target configuration model. Any exceptions can be
	 * generated check with previous isCompatible call validation.
	 *
	 * @param oldConfig Current configuration model.
	 * @param newConfig Target configuration model.
	 * @return OK if compatible ERROR with reason if not
	 */
	AnnotatedBoolean<IncompatibleConfigException> checkCompatible(ConfigModel oldConfig, ConfigModel newConfig);

	/**
	 * Get all cli commands to change current configuration model to target configuration model.
	 *
	 * @param oldConfig Current configuration model.
	 * @param newConfig Target configuration model.
	 * @return A command list.
	 * @throws IncompatibleConfigException If oldConfig and newConfig cannot be update compatible.
	 */
	List<UpdateCommand> getUpdateCommands(ConfigModel oldConfig, ConfigModel newConfig) throws InvalidConfigException, IncompatibleConfigException;
}
