/*
 * Accepts only DEVICE_MEM alert identifier configs and returns the verdict of an
 * AlertThresholdRangeValidator built with bounds 0 and 100.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.validators.AlertThresholdRangeValidator;

public class DeviceMemUtilizationConfigValidator implements Validator<AlertIdentifierConfig> {

    private final Validator<AlertIdentifierConfig> rangeValidator = new AlertThresholdRangeValidator<>(0, 100);

    @Override
    public boolean validate(final AlertIdentifierConfig alertIdentifierConfig) {
        ValidationUtils.checkNull(alertIdentifierConfig);
        // A config of any other identifier type throws IllegalArgumentException instead of
        // returning false, so a config routed to the wrong validator fails at once.
        if (alertIdentifierConfig.getAlertIdentifierType() != AlertIdentifierType.DEVICE_MEM) {
            throw new IllegalArgumentException("This validator is only for DEVICE_MEM_UTILIZATION, not " + alertIdentifierConfig);
        }
        return this.rangeValidator.validate(alertIdentifierConfig);
    }
}
