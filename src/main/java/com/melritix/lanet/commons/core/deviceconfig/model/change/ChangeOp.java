package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;

/**
 * Transforms the model with a change operation.
 */
public interface ChangeOp
{
	/**
	 * Transforms the model by performing the change.
	 *
	 * @param model
	 * @return new model
	 */
	ConfigModel performChange(ConfigModel model);
}
