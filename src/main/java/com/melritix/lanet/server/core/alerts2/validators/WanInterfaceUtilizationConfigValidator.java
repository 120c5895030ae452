/*
 * Validates high or low interface utilization configs. It rejects any other type, requires at
 * least one enabled threshold, and then requires that all thresholds share one timeOverMinutes and
 * that every threshold value lies from 0 to 100.
 */
package com.melritix.lanet.server.core.alerts2.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

public class WanInterfaceUtilizationConfigValidator implements Validator<AlertIdentifierConfig> {

    private final Validator<AlertIdentifierConfig> internalValidator = new TimeOverMinutesValidator();
    private final Validator<AlertIdentifierConfig> rangeValidator;

    public WanInterfaceUtilizationConfigValidator() {
        rangeValidator = new AlertThresholdRangeValidator<>(0, 100);
    }

    @Override
    public boolean validate(AlertIdentifierConfig alertIdentifierConfig) {
        ValidationUtils.checkNull(alertIdentifierConfig);

        AlertIdentifierType alertType = alertIdentifierConfig.getAlertIdentifierType();

        if (!AlertIdentifierType.INTERFACE_UTILIZATION.equals(alertType)
                && !AlertIdentifierType.INTERFACE_LOW_UTILIZATION.equals(alertType)) {
            throw new IllegalArgumentException("This validator is only for INTERFACE_UTILIZATION, not "
                    + alertIdentifierConfig);
        }

        // An empty threshold list makes anyMatch return false, so it is rejected here, before the
        // other checks run.
        boolean isThresholdEnabled =
                alertIdentifierConfig.getThresholds().stream().anyMatch(LabeledAlertThreshold::getEnabled);

        if (!isThresholdEnabled) {
            throw new AlertIdentifierConfigValidatorException("Alert configuration needs at least 1 threshold");
        }

        // Both sub-validators throw on failure instead of returning false, so a timeOverMinutes
        // mismatch is reported before any range error. Disabled thresholds are range-checked too.
        return internalValidator.validate(alertIdentifierConfig) && rangeValidator.validate(alertIdentifierConfig);
    }

}
