/*
 * Validates a VOICE_VIDEO alert identifier config. It rejects other types, requires a threshold
 * labelled MAX_JITTER and one labelled PACKET_LOSS, and checks that the packet loss value lies
 * from 0 to 100 inclusive. Failures are reported by exceptions, not by a false result. A wrong
 * type or a missing label throws IllegalArgumentException, and a null or out-of-range packet loss
 * value throws AlertIdentifierConfigValidatorException from the range validator.
 */
package com.melritix.lanet.server.core.alerts2.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.VoiceVideoEventGenerator;

import java.util.List;

/**
 * This Validator will check that both VoiceVideoEventGenerator.EventProperty (MAX_JITTER
 * and PACKET_LOSS) are both present in the {@link LabeledAlertThreshold}
 * and that the PACKET_LOSS of the {@link LabeledAlertThreshold} contains a
 * accepted range between 0 to 100.
 */
public class VoiceVideoConfigValidator implements Validator<AlertIdentifierConfig> {

    private static final String MISSING_THRESHOLD_MSG =
            "This alert identifier config request should contain the configuration of %s threshold";

    /**
     * Built with Integer bounds 0 and 100. Only validateSingleThreshold is called on it, so the
     * jitter threshold is never range-checked.
     */
    private final AlertThresholdRangeValidator rangeValidator;

    public VoiceVideoConfigValidator() {
        rangeValidator = new AlertThresholdRangeValidator<>(0, 100);
    }

    @Override
    public boolean validate(AlertIdentifierConfig alertIdentifierConfig) {
        ValidationUtils.checkNull(alertIdentifierConfig);

        if (alertIdentifierConfig.getAlertIdentifierType() != AlertIdentifierType.VOICE_VIDEO) {
            throw new IllegalArgumentException("This validator is only for VOICE_VIDEO, not "
                    + alertIdentifierConfig.getAlertIdentifierType());
        }

        // A null threshold list makes the stream calls below throw NullPointerException, and so
        // does a threshold whose label is null.
        List<LabeledAlertThreshold<?>> thresholdList = alertIdentifierConfig.getThresholds();

        // MAX_JITTER check
        LabeledAlertThreshold<?> jitterLabeledAlertThreshold = thresholdList.stream()
                .filter(x -> x.getEventPropertyLabel().equals(VoiceVideoEventGenerator.EventProperty.MAX_JITTER.name()))
                .findAny()
                .orElse(null);
        // Labels are compared with the enum constant names, so matching is exact and
        // case-sensitive. If several thresholds share a label, findAny may pick any one of them.
        if (jitterLabeledAlertThreshold == null) {
            throw new IllegalArgumentException(String.format(MISSING_THRESHOLD_MSG,
                    VoiceVideoEventGenerator.EventProperty.MAX_JITTER.name()));
        }

        // PACKET_LOSS check existence
        LabeledAlertThreshold<?> packetLossLabeledAlertThreshold = thresholdList.stream()
                .filter(x -> x.getEventPropertyLabel()
                        .equals(VoiceVideoEventGenerator.EventProperty.PACKET_LOSS.name()))
                .findAny()
                .orElse(null);
        // Only the packet loss threshold found here goes on to the range check. For example, a
        // value of 150 throws, while 0 or 100 returns true.
        if (packetLossLabeledAlertThreshold == null) {
            throw new IllegalArgumentException(String.format(MISSING_THRESHOLD_MSG,
                    VoiceVideoEventGenerator.EventProperty.PACKET_LOSS.name()));
        }

        // PACKET_LOSS check range
        return rangeValidator.validateSingleThreshold(packetLossLabeledAlertThreshold);
    }
}
