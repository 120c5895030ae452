package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;

import java.util.Set;

/**
 * Maintains a set of constraints on valid {@link ConfigModel}s.
 *
 * @see ChangeValidator
 */
public interface ConfigValidator {

    /**
     * Checks whether the specified {@link ConfigModel} is valid.
     * <p/>
     * Equivalent to <tt>checkValidConfig(..).getValue()</tt>.
     *
     * @param model config model
     * @return <tt>true</tt> if <tt>model</tt> is a valid config
     * @see #checkValidConfig(ConfigModel)
     */
    boolean isValidConfig(ConfigModel model);


    /**
     * Checks whether the specified {@link ConfigModel} is valid.
     *
     * @param model config model to check
     * @return {@link AnnotatedBoolean}
     */
    AnnotatedBoolean<InvalidConfigException> checkValidConfig(ConfigModel model);

    /**
     * Gets a collection of validation errors detected during the validation of config model.
     *
     * @param model config model to check
     * @return the set containing the validation errors
     */
    Set<ValidationError> getValidationErrors(ConfigModel model);

}
