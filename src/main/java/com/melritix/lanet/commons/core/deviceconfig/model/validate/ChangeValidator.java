package com.melritix.lanet.commons.core.deviceconfig.model.validate;

import com.melritix.commons.lang.AnnotatedBoolean;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;

/**
 * Maintains a set of constraints on valid {@link com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp}s.
 *
 * @see ConfigValidator
 */
public interface ChangeValidator {

    /**
     * Checks whether the specified {@link ChangeOp} is valid for the specified {@link ConfigModel}.
     * <p/>
     * Equivalent to <tt>checkValidChange(..).getValue()</tt>.
     *
     * @param model  target config model
     * @param change change operation
     * @return <tt>true</tt> if <tt>change</tt> is a valid operation for <tt>model</tt>; <tt>false</tt> otherwise
     */
    boolean isValidChange(ConfigModel model, ChangeOp change);

    /**
     * Checks whether the specified {@link ChangeOp} is valid for the specified {@link ConfigModel}.
     *
     *
     * @param model  target model
     * @param change change operation
     * @return {@link AnnotatedBoolean}
     */
    AnnotatedBoolean<InvalidChangeException> checkValidChange(ConfigModel model, ChangeOp change);

}
