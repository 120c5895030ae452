package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

import java.util.Comparator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers only, never instantiated.
 */
public class AlertThresholdEvaluator {
    private static final Logger LOGGER = LogManager.getLogger();

    private AlertThresholdEvaluator() {
    }

    /**
     * Evaluates whether the value is >, =, &lt; the threshold.
     * If the changed value is over the threshold, the result will return OVER.
     * If the changed value is matching the threshold, the result will return MATCHING.
     * If the changed value is under the threshold, the result will return UNDER.
     * *
     * <code>
     *      double threshold = (double) 90L;
     *      double value = (double) 100L; // OVER being exceeded
     *
     *      value = (double) 90L; // MATCHING
     *
     *      value = (double) 80L; // UNDER, below threshold
     * </code>
     *
     * @throws IllegalArgumentException If it cannot support the comparison of the given classes.
     */
    public static ThresholdEvaluationResult evaluate(Number threshold, Number value) throws IllegalArgumentException {
        ValidationUtils.checkNull(threshold);
        ValidationUtils.checkNull(value);
        // Compares using the most precise of the two classes. For Integer 90 against Double 90.5,
        // the comparison is done as Double. getMostPreciseClass throws IllegalArgumentException
        // itself for classes it does not rank.
        Class<? extends Number> comparatorKey = AlertThresholdUtil.getMostPreciseClass(threshold, value);
        Comparator<Number> numberComparator = AlertThresholdUtil.NUMBER_COMPARATOR_MAP.get(comparatorKey);
        if (numberComparator != null) {
            // Threshold comes first. A negative result means threshold < value, which is reported
            // as OVER. Swapping the arguments would invert every result.
            int compareResult = numberComparator.compare(threshold, value);
            return convertComparisonValueToResult(compareResult);
        }
        String thresholdClassName = threshold.getClass().getSimpleName();
        String valueClassName = value.getClass().getSimpleName();
        LOGGER.error("Unhandled numerical comparison of {} and {}.", thresholdClassName, valueClassName);
        throw new IllegalArgumentException("Unable to support comparison of " + thresholdClassName + " and " + valueClassName);
    }

    /**
     * Evaluates whether the value is >, =, &lt; the threshold.
     * If the changed value is over the threshold, the result will return UNDER.
     * If the changed value is matching the threshold, the result will return MATCHING.
     * If the changed value is under the threshold, the result will return OVER.
     * *
     * <code>
     *      double threshold = (double) 90L;
     *      double value = (double) 100L; // UNDER
     *
     *      value = (double) 90L; // MATCHING
     *
     *      value = (double) 80L; // OVER, below threshold
     * </code>
     */
    public static ThresholdEvaluationResult evaluateLessThan(Number threshold, Number value) {
        ValidationUtils.checkNull(threshold);
        ValidationUtils.checkNull(value);
        // Swaps OVER and UNDER and passes MATCHING through. Against a threshold of 90, a value of
        // 80 gives OVER and 100 gives UNDER.
        ThresholdEvaluationResult evaluationResult = evaluate(threshold, value);
        if (ThresholdEvaluationResult.OVER.equals(evaluationResult)) {
            return ThresholdEvaluationResult.UNDER;
        } else if (ThresholdEvaluationResult.UNDER.equals(evaluationResult)) {
            return ThresholdEvaluationResult.OVER;
        } else {
            return evaluationResult;
        }
    }

    /**
     * Converts a comparison whereby a&lt;b (a negative result) returns the ThresholdEvaluationResult.OVER
     *
     */
    private static ThresholdEvaluationResult convertComparisonValueToResult(int compareResult) {
        // Sign to result: negative (threshold < value) is OVER, zero is MATCHING, positive is
        // UNDER.
        if (compareResult < 0)
            return ThresholdEvaluationResult.OVER;
        else if (compareResult == 0)
            return ThresholdEvaluationResult.MATCHING;
        else
            return ThresholdEvaluationResult.UNDER;
    }
}
