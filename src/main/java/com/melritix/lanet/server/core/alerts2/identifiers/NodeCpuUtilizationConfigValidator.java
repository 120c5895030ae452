/*
 * Validates node CPU utilization alert configs: any other identifier type is rejected with an
 * exception, and the threshold check is delegated to a range validator built with 0 and 100.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.validators.AlertThresholdRangeValidator;

import static com.melritix.commons.util.ValidationUtils.checkNull;

/**
 * Config validator for node CPU utilization, which requires the thresholds to be
 * within the range 0 to 100.
 */
public class NodeCpuUtilizationConfigValidator implements Validator<AlertIdentifierConfig> {

    /**
     * Built once with bounds 0 and 100 and reused for every validate call.
     */
    private final Validator<AlertIdentifierConfig> rangeValidator = new AlertThresholdRangeValidator<>(0, 100);

    @Override
    public boolean validate(AlertIdentifierConfig alertIdentifierConfig) {
        checkNull(alertIdentifierConfig);
        // A config of the wrong type throws IllegalArgumentException instead of returning false,
        // so misuse is reported separately from an invalid threshold. A null config is checked
        // just before this.
        if (alertIdentifierConfig.getAlertIdentifierType() != AlertIdentifierType.NODE_CPU_UTILIZATION) {
            throw new IllegalArgumentException("This validator is only for NODE_CPU_UTILIZATION, not " + alertIdentifierConfig);
        }
        return rangeValidator.validate(alertIdentifierConfig);
    }
}
