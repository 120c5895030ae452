package com.melritix.lanet.server.core.alerts2.validators;

import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

/**
 * Looks up the validator an alert identifier config must pass, keyed by its alert identifier type.
 */
public interface AlertIdentifierConfigValidatorManager {

    /**
     * Retrieve the validator corresponding to the given type.
     *
     * @param alertIdentifierType the type the validator should be related to
     * @return the corresponding validator instance
     */
    Validator<AlertIdentifierConfig> getValidatorForAlertIdentifierType(AlertIdentifierType alertIdentifierType);
}
