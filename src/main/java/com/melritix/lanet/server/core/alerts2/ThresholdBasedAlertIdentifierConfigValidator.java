/*
 * Checks that an alert identifier config carries at least one threshold. On failure it throws
 * IllegalArgumentException naming the identifier type rather than returning false, so validate
 * either returns true or throws.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.List;

public class ThresholdBasedAlertIdentifierConfigValidator implements Validator<AlertIdentifierConfig> {

    private static final String NULL_OR_EMPTY_LIST_MESSAGE = "Alert threshold list must not be null or empty for alert type: ";

    @Override
    public boolean validate(AlertIdentifierConfig alertIdentifierConfig) {
        ValidationUtils.checkNull(alertIdentifierConfig);

        return validateAlertThresholdListOrThrowException(alertIdentifierConfig.getThresholds(),
                alertIdentifierConfig.getAlertIdentifierType());
    }

    private boolean validateAlertThresholdListOrThrowException(List<LabeledAlertThreshold<?>> alertThresholdList,
                                                               AlertIdentifierType identifierType) {
        // Only index 0 is inspected. A list like [null, t] is rejected, while [t, null] passes, as
        // does any list whose first entry is present.
        if (alertThresholdList == null || alertThresholdList.isEmpty() || alertThresholdList.get(0) == null) {
            throw new IllegalArgumentException(NULL_OR_EMPTY_LIST_MESSAGE + identifierType.name());
        }
        return true;
    }
}
