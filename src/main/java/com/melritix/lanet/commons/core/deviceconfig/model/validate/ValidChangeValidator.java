package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;

/**
 * Accepts every change without looking at the model or the op.
 */
public final class ValidChangeValidator implements ChangeValidator
{

    @Override
    public boolean isValidChange( ConfigModel model,
                                  ChangeOp change )
    {
        return true;
    }

    @Override
    public AnnotatedBoolean< InvalidChangeException > checkValidChange( ConfigModel model,
                                                                        ChangeOp change )
    {
        return AnnotatedBoolean.getTrue();
    }

}
