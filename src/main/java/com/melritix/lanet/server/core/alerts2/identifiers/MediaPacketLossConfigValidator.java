/*
 * Validates MEDIA_PACKET_LOSS_PERCENT alert configs by their threshold range; a config of any
 * other type is refused with an exception.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.validators.AlertThresholdRangeValidator;

public class MediaPacketLossConfigValidator implements Validator<AlertIdentifierConfig> {
    /**
     * The bounds 0 and 100 fit a percentage threshold; AlertThresholdRangeValidator applies them
     * to the config.
     */
    private final Validator<AlertIdentifierConfig> rangeValidator = new AlertThresholdRangeValidator<>(0, 100);

    @Override
    public boolean validate(AlertIdentifierConfig alertIdentifierConfig) {
        ValidationUtils.checkNull(alertIdentifierConfig);
        if(alertIdentifierConfig.getAlertIdentifierType() == AlertIdentifierType.MEDIA_PACKET_LOSS_PERCENT) {
            return rangeValidator.validate(alertIdentifierConfig);
        }
        else {
            // A MEDIA_JITTER_MAX config, for example, counts as a caller error here, so this
            // throws instead of returning false.
            throw new IllegalArgumentException("This validator is only for MEDIA_PACKET_LOSS_PERCENT, not "+alertIdentifierConfig);
        }
    }
}
