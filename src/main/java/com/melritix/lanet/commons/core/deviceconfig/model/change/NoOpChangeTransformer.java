/*
 * Identity change transformer: it returns each change untouched and reports every change valid.
 * ConfigChangeKit uses it when no transformer is supplied.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;

public final class NoOpChangeTransformer implements ChangeTransformer {
    @Override
    public ChangeOp transformChange(ConfigModel model, ChangeOp change) {
        // The same instance is returned, so validation sees exactly the op the caller passed.
        return change;
    }

    @Override
    public boolean isValidChange(ConfigModel model, ChangeOp change) {
        return true;
    }

    @Override
    public AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangeOp change) {
        return AnnotatedBoolean.getTrue();
    }
}
