package com.melritix.lanet.server.core.alerts2.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertThresholdUtil;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;

import java.util.Comparator;
import java.util.List;

/**
 * This validator validates the range of a threshold given the 2 parameters
 * <i>lowerBound</i> and <i>upperBound</i> with the value of the threshold
 * contains inside the {@link AlertIdentifierConfig}.
 */
public class AlertThresholdRangeValidator<T extends Number> implements Validator<AlertIdentifierConfig> {

    /**
     * Both bounds are inclusive. With bounds 0 and 100, the values 0 and 100 pass and 101 throws.
     */
    private final T lowerBound;
    private final T upperBound;

    public AlertThresholdRangeValidator(T lowerBound, T upperBound) {
        ValidationUtils.checkNull(lowerBound);
        ValidationUtils.checkNull(upperBound);

        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    @Override
    public boolean validate(AlertIdentifierConfig alertIdentifierConfig) {
        ValidationUtils.checkNull(alertIdentifierConfig);

        List<LabeledAlertThreshold<?>> thresholds = alertIdentifierConfig.getThresholds();

        // A config with no thresholds has nothing to check and passes.
        if (thresholds == null || thresholds.isEmpty()) {
            return true;
        }

        // Every threshold is checked, whether enabled or not. The first one out of range throws,
        // so this method returns true or throws, never false.
        for (LabeledAlertThreshold<?> threshold : thresholds) {
            validateSingleThreshold(threshold);
        }

        return true;
    }

    /**
     * Validate the input threshold depending on its value and the value
     * lowerBound <= value <= upperBound.
     *
     * @param threshold the threshold to be checked for the given bound
     * @return true if valid
     */
    public boolean validateSingleThreshold(LabeledAlertThreshold<?> threshold) {
        ValidationUtils.checkNull(threshold);

        Number thresholdValue = threshold.getValue();
        // A null value is rejected rather than skipped.
        if (thresholdValue == null) {
            throw new AlertIdentifierConfigValidatorException(
                    "null is not a valid value, the valid range would be from " + lowerBound + " to " + upperBound
                            + ".");
        }

        // Only the value and lowerBound decide which comparator is used, so an Integer bound can
        // be compared with a Double value.
        Class<? extends Number> comparatorKey = AlertThresholdUtil.getMostPreciseClass(thresholdValue, lowerBound);

        Comparator<Number> numberComparator = AlertThresholdUtil.NUMBER_COMPARATOR_MAP.get(comparatorKey);

        if ((numberComparator.compare(thresholdValue, lowerBound) >= 0)
                && (numberComparator.compare(thresholdValue, upperBound) <= 0)) {
            return true;
        } else {
            throw new AlertIdentifierConfigValidatorException("the input value: " + thresholdValue
                    + " is not in a valid range of " + lowerBound + " to " + upperBound + ".");
        }

    }
}
