/*
 * Checks that every threshold of an alert identifier config has the same timeOverMinutes value. It
 * returns true on success and throws AlertIdentifierConfigValidatorException on the first
 * mismatch.
 */
package com.melritix.lanet.server.core.alerts2.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;

import java.util.List;
import java.util.Objects;

/**
 * This validator validates that the {@link LabeledAlertThreshold#getTimeOverMinutes()} of
 * all the {@link LabeledAlertThreshold} is equal with the first entry of the list
 */
public class TimeOverMinutesValidator implements Validator<AlertIdentifierConfig> {

    @Override
    public boolean validate(AlertIdentifierConfig alertIdentifierConfig) {
        ValidationUtils.checkNull(alertIdentifierConfig);

        List<LabeledAlertThreshold<?>> thresholds = alertIdentifierConfig.getThresholds();

        // Zero or one threshold cannot disagree, so these cases pass without any comparison.
        if (thresholds == null || thresholds.isEmpty() || thresholds.size() == 1) {
            return true;
        }

        // The first entry is the reference, and the loop also compares it with itself, which
        // always passes. Objects.equals treats two nulls as equal, so [null, null] passes while
        // [5, null] or [5, 10] throws.
        Integer timeOverMinutes = thresholds.get(0).getTimeOverMinutes();
        for (LabeledAlertThreshold<?> threshold : thresholds) {
            if (!Objects.equals(timeOverMinutes, threshold.getTimeOverMinutes())) {
                throw new AlertIdentifierConfigValidatorException("All timeOverMinutes for all thresholds must be equal");
            }
        }

        return true;
    }
}
