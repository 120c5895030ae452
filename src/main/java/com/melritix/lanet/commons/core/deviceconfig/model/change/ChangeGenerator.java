package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;

import java.util.List;

/**
 * Generates change sequences between configurations.
 */
public interface ChangeGenerator
{
	/**
	 * Compares two configurations for compatibility.
	 *
	 * @param e1
	 * @param e2
	 * @return true if configs are compatible, false otherwise
	 */
	boolean isCompatible(ConfigModel e1, ConfigModel e2);

	/**
	 * Compares two configurations for compatibility.
	 *
	 * @param e1
	 * @param e2
	 * @return possibly annotated boolean
	 */
	AnnotatedBoolean < IncompatibleConfigException > checkCompatible(ConfigModel e1, ConfigModel e2);

	/**
	 * Generates the changes required to transform one
	 * configuration into another.
	 *
	 * @param emOld
	 * @param emNew
	 * @return list of changes
	 * @throws IncompatibleConfigException if configurations are incompatible
	 */
	List < ChangeOp > getChanges(ConfigModel emOld, ConfigModel emNew)
			throws IncompatibleConfigException;
}
