/*
 * Combines several ChangeValidators into one that accepts a change only when every constituent
 * accepts it. The constituents are held in an ImmutableList and checked in list order. The first
 * rejection ends the loop and is wrapped as the cause of the returned false result. An empty list
 * accepts every change.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;

import java.util.Arrays;
import java.util.List;

public final class CompoundChangeValidator implements ChangeValidator {

    private final ImmutableList<ChangeValidator> validators;

    public CompoundChangeValidator(ChangeValidator... validators) {
        this(Arrays.asList(validators));
    }

    public CompoundChangeValidator(List<ChangeValidator> validators) {
        if (validators == null) {
            throw new IllegalArgumentException("validators is null");
        }
        this.validators = CollectionUtils.toImmutableList(validators);
    }

    @Override
    public boolean isValidChange(ConfigModel model, ChangeOp change) {
        return checkValidChange(model, change).getValue();
    }

    @Override
    public AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangeOp change) {
        for (ChangeValidator validator : validators) {
            AnnotatedBoolean<InvalidChangeException> check = validator.checkValidChange(model, change);
            // Validators after a rejecting one are not consulted, so list order decides which
            // failure gets reported.
            if (!check.getValue()) {
                return AnnotatedBoolean.getFalse(
                        new InvalidChangeException("constituent validation failed", check.getAnnotation()));
            }
        }
        return AnnotatedBoolean.getTrue();
    }

}
