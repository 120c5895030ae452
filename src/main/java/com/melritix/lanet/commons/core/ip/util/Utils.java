package com.melritix.lanet.commons.core.ip.util;

import com.melritix.commons.validator.RangeValidator;

import java.text.Collator;

public final class Utils {
    private Utils() {
    }

    /**
     * Clamps value into the validator's range, turning exclusive bounds into the nearest inclusive
     * integer. With exclusive bounds 0 and 10, a value of 15 gives 9 and -3 gives 1. A missing
     * bound leaves that side open.
     */
    public static int getClosestValidValue(RangeValidator<Integer> validator, int value) {
        // check preconditions
        if (validator == null) {
            throw new IllegalArgumentException("validator is null");
        }

        // retrieve limits
        final RangeValidator.Bound<Integer> lowerBound = validator.getLowerBound();
        final RangeValidator.Bound<Integer> upperBound = validator.getUpperBound();

        // return fast if validator isn't restricted to a range
        if (lowerBound == null && upperBound == null) {
            return value;
        }

        // calculate lower limit
        int lower = Integer.MIN_VALUE;
        if (lowerBound != null) {
            lower = lowerBound.getValue();
            if (lowerBound.isExclusive()) {
                ++lower;
            }
        }

        // calculate upper limit
        int upper = Integer.MAX_VALUE;
        if (upperBound != null) {
            upper = upperBound.getValue();
            if (upperBound.isExclusive()) {
                --upper;
            }
        }

        // no value can be valid?
        if (lower > upper) {
            // With exclusive bounds 3 and 4, lower becomes 4 and upper 3, so no integer fits.
            throw new IllegalArgumentException("no integers in range: " + validator);
        }

        // restrict value to its limits
        return Math.max(lower, Math.min(upper, value));
    }

    /**
     * Same clamping as the int version, applied to longs.
     */
    public static long getClosestValidValue(RangeValidator<Long> validator, long value) {
        // check preconditions
        if (validator == null) {
            throw new IllegalArgumentException("validator is null");
        }

        // retrieve limits
        final RangeValidator.Bound<Long> lowerBound = validator.getLowerBound();
        final RangeValidator.Bound<Long> upperBound = validator.getUpperBound();

        // return fast if validator isn't restricted to a range
        if (lowerBound == null && upperBound == null) {
            return value;
        }

        // calculate lower limit
        long lower = Long.MIN_VALUE;
        if (lowerBound != null) {
            lower = lowerBound.getValue();
            if (lowerBound.isExclusive()) {
                ++lower;
            }
        }

        // calculate upper limit
        long upper = Long.MAX_VALUE;
        if (upperBound != null) {
            upper = upperBound.getValue();
            if (upperBound.isExclusive()) {
                --upper;
            }
        }

        // no value can be valid?
        if (lower > upper) {
            // With exclusive bounds 3 and 4, lower becomes 4 and upper 3, so no long fits.
            throw new IllegalArgumentException("no longs in range: " + validator);
        }

        // restrict value to its limits
        return Math.max(lower, Math.min(upper, value));
    }

    // Returns a collator optimized for primary differences.
    public static Collator getPrimaryCollator() {
        final Collator collator = Collator.getInstance();
        // Primary strength compares only base letters, so case and accents do not make strings
        // differ.
        collator.setStrength(Collator.PRIMARY);
        return collator;
    }

    // Returns the non-null message deepest in the cause chain of a throwable object.
    public static String getMostSpecificMessage(Throwable t) {
        if (t == null) {
            throw new IllegalArgumentException("t is null");
        }
        // Throwable.class matches every link of the chain.
        return getMostSpecificMessage(t, Throwable.class);
    }

    // Finds the non-null message deepest in the cause chain among throwables of the specified type.
    public static String getMostSpecificMessage(Throwable t, Class<? extends Throwable> type) {
        if (t == null) {
            throw new IllegalArgumentException("t is null");
        }

        if (type == null) {
            throw new IllegalArgumentException("type is null");
        }

        String savedMessage = null;

        // Each matching non-null message replaces the saved one, so the deepest wins. Null
        // messages never overwrite, and null is returned when no link has one.
        for ( ; t != null; t = t.getCause()) {
            final String message = t.getMessage();
            if (message != null && type.isAssignableFrom(t.getClass())) {
                savedMessage = message;
            }
        }

        return savedMessage;
    }
}
