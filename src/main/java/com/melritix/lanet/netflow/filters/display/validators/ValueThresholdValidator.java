/*
 * Generic base for validators that compare one value pulled from a record with a fixed threshold.
 * Subclasses supply getValue; validate applies the relational match type using equals and
 * compareTo, and falls back to the matchNoData flag when the record or its value is null.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.netflow.filter.display.RelationalMatchType;

/**
 *
 * @param <U> Netflow filter type
 * @param <T> Object type to perform thresholding on
 */
public abstract class ValueThresholdValidator<T extends Comparable<T>, U> implements Validator<U> {

    private final RelationalMatchType thresholdType;
    private final T thresholdValue;
    /**
     * Public, so callers can read it directly as well as through the fallback.
     */
    public final boolean matchNoData;

    /**
     * Both threshold pieces are checked here so validate can use them without null guards.
     */
    public ValueThresholdValidator(RelationalMatchType thresholdType, T thresholdValue, boolean matchNoData) {
        ValidationUtils.checkNull(thresholdType);
        ValidationUtils.checkNull(thresholdValue);
        this.thresholdType = thresholdType;
        this.thresholdValue = thresholdValue;
        this.matchNoData = matchNoData;
    }

    /**
     * May return null, in which case validate returns matchNoData.
     */
    public abstract T getValue(U object);

    @Override
    public boolean validate(U t) {
        if (t != null) {
            T value = getValue(t);
            if (value != null) {
                switch (thresholdType) {
                    case EQUALS:
                        // Uses equals, so equality follows the type's equals rather than a
                        // compareTo result of zero.
                        return value.equals(thresholdValue);
                    case LESS_THAN:
                        return value.compareTo(thresholdValue) < 0;
                    case LESS_THAN_OR_EQUALS:
                        // Passes when the value equals the threshold or sorts before it, for
                        // example 3 against 5 or 5 against 5.
                        return value.equals(thresholdValue) || value.compareTo(thresholdValue) < 0;
                    case GREATER_THAN:
                        return value.compareTo(thresholdValue) > 0;
                    case GREATER_THAN_OR_EQUALS:
                        return value.equals(thresholdValue) || value.compareTo(thresholdValue) > 0;
                    default:
                        // Match types with no case here fail loudly instead of silently giving a
                        // result.
                        throw new UnsupportedOperationException("Threshold type " + thresholdType + " is currently not supported.");
                }
            }
        }
        // Reached for a null record or a null value alike.
        return matchNoData;
    }
}
