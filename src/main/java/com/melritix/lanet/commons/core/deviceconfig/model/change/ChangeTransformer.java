package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;

/**
 * Transforms changes into the changes to be applied to a model.
 */
public interface ChangeTransformer
	extends ChangeValidator
{
	/**
	 * Transforms a change into the changes to be applied.
	 *
	 * @param model
	 * @param change
	 * @throws InvalidChangeException if the change cannot be transformed
	 */
	ChangeOp transformChange(ConfigModel model, ChangeOp change)
		throws InvalidChangeException;
}
