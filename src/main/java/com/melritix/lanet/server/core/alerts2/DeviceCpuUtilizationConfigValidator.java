/*
 * Checks an identifier config of type DEVICE_CPU by handing it to a threshold range validator
 * built with bounds 0 and 100. The type check comes first, so the range rules are applied only to
 * CPU configs. Any other type throws instead of returning false.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.validators.AlertThresholdRangeValidator;

public class DeviceCpuUtilizationConfigValidator implements Validator<AlertIdentifierConfig> {
    private final Validator<AlertIdentifierConfig> rangeValidator;

    public DeviceCpuUtilizationConfigValidator() {
        // Bounds 0 and 100 are passed once and reused on every call.
        rangeValidator = new AlertThresholdRangeValidator<>(0, 100);
    }

    @Override
    public boolean validate(AlertIdentifierConfig alertIdentifierConfig) {
        ValidationUtils.checkNull(alertIdentifierConfig);
        // Wrong types raise IllegalArgumentException, so callers must pick this validator by
        // identifier type before calling it.
        if (alertIdentifierConfig.getAlertIdentifierType() != AlertIdentifierType.DEVICE_CPU) {
            throw new IllegalArgumentException("This validator is only for DEVICE_CPU_UTILIZATION, not " + alertIdentifierConfig);
        }
        return rangeValidator.validate(alertIdentifierConfig);
    }
}
