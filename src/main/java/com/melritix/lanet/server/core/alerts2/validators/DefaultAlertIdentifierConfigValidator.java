/*
 * Validator that accepts any configuration, null included, by returning true without reading it.
 */
package com.melritix.lanet.server.core.alerts2.validators;

import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;

public class DefaultAlertIdentifierConfigValidator implements Validator<AlertIdentifierConfig> {


    @Override
    public boolean validate(AlertIdentifierConfig alertIdentifierConfig) {
        // nothing to do here for now
        return true;
    }
}
