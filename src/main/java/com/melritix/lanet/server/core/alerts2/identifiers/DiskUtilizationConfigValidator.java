/*
 * Validates DISK_UTILIZATION alert identifier configs. The identifier type is checked first, then
 * the config goes to a range validator with bounds 0 and 100, whose result is returned.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.validators.AlertThresholdRangeValidator;

public class DiskUtilizationConfigValidator implements Validator<AlertIdentifierConfig> {

    // valid config is due to the constraint of 0 <= x <= 100
    private final Validator<AlertIdentifierConfig> rangeValidator = new AlertThresholdRangeValidator<>(0, 100);

    @Override
    public boolean validate(final AlertIdentifierConfig alertIdentifierConfig) {
        ValidationUtils.checkNull(alertIdentifierConfig);
        // Any other identifier type raises IllegalArgumentException rather than yielding false;
        // the message includes the rejected config.
        if (alertIdentifierConfig.getAlertIdentifierType() != AlertIdentifierType.DISK_UTILIZATION) {
            throw new IllegalArgumentException("This validator is only for DISK_UTILIZATION, not " + alertIdentifierConfig);
        }
        return this.rangeValidator.validate(alertIdentifierConfig);
    }
}
