/*
 * Validates an alert identifier configuration for node memory utilization by delegating to a
 * threshold range validator bounded by 0 and 100.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.validators.AlertThresholdRangeValidator;

public class NodeMemUtilizationConfigValidator implements Validator<AlertIdentifierConfig> {

    private final Validator<AlertIdentifierConfig> rangeValidator = new AlertThresholdRangeValidator<>(0, 100);

    @Override
    public boolean validate(AlertIdentifierConfig alertIdentifierConfig) {
        ValidationUtils.checkNull(alertIdentifierConfig);
        // Any other identifier type throws instead of returning false, so callers must pass only
        // NODE_MEMORY_UTILIZATION configs.
        if (alertIdentifierConfig.getAlertIdentifierType() != AlertIdentifierType.NODE_MEMORY_UTILIZATION) {
            throw new IllegalArgumentException("This validator is only for NODE_MEM_UTILIZATION, not " + alertIdentifierConfig);
        }
        return rangeValidator.validate(alertIdentifierConfig);
    }
}
