/*
 * Builds AlertField instances from a name, value type, identity and sample flags, plus optional
 * bounds, format string or formatter. Each builder first rejects a null name, then refuses to make
 * the field named by AlertTemplate.THRESHOLD an identity field, and only then constructs the
 * field. Numeric builders turn the optional minimum and maximum into a RangeValidator and pick
 * SimpleAlertField, NetflowKbpsAlertField or DecimalAlertField, which differ in how they format
 * values. The shorter overloads pass null for the format string or formatter.
 */
package com.melritix.lanet.commons.core.alerts.alert;

import com.melritix.commons.validator.RangeValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.commons.core.alerts.alert.formatter.AlertFormatter;

/**
 * @see AlertField
 */
public final class AlertFieldFactory {
    /**
     * Private so the class serves only as a holder of static builders.
     */
    private AlertFieldFactory() {
    }

    /**
     * Delegates with a null formatter, so the field falls back to its format string, which is also
     * null here, and then to toString.
     */
    public static <T> AlertField<T> makeField(String name, Class<T> type, boolean identity, boolean sample) {
        return makeField(name, type, identity, sample, null);
    }

    /**
     * The type is checked for null here, unlike the numeric builders where it is fixed; no
     * validator is set, so validate only tests for null and assignability to the type.
     */
    public static <T> AlertField<T> makeField(String name, Class<T> type, boolean identity, boolean sample, AlertFormatter<T> formatter) {
        if (name == null) throw new IllegalArgumentException("name is null");
        if (type == null) throw new IllegalArgumentException("type is null");
        checkForThresholdIdentity(name, identity);
        return new SimpleAlertField<>(name, type, identity, sample, formatter);
    }

    public static AlertField<Integer> makeIntegerField(String name, boolean identity, boolean sample, Integer minValue, Integer maxValue) {
        return makeIntegerField(name, identity, sample, minValue, maxValue, null);
    }

    /**
     * With both bounds null no validator is built and any non-null Integer passes validate; with
     * either bound given, a RangeValidator receives both bounds as passed, including the null one.
     */
    public static AlertField<Integer> makeIntegerField(String name, boolean identity, boolean sample, Integer minValue, Integer maxValue, String formatString) {
        if (name == null) throw new IllegalArgumentException("name is null");
        checkForThresholdIdentity(name, identity);
        final Validator<Integer> validator = (minValue == null && maxValue == null) ? null : new RangeValidator(minValue, maxValue);
        return new SimpleAlertField<>(name, Integer.class, identity, sample, validator, formatString);
    }

    public static AlertField<Long> makeLongField(String name, boolean identity, boolean sample, Long minValue, Long maxValue) {
        return makeLongField(name, identity, sample, minValue, maxValue, null);
    }

    public static AlertField<Long> makeLongField(String name, boolean identity, boolean sample, Long minValue, Long maxValue, String formatString) {
        if (name == null) throw new IllegalArgumentException("name is null");
        checkForThresholdIdentity(name, identity);
        final Validator<Long> validator = (minValue == null && maxValue == null) ? null : new RangeValidator(minValue, maxValue);
        return new SimpleAlertField<>(name, Long.class, identity, sample, validator, formatString);
    }

    public static AlertField<Float> makeFloatField(String name, boolean identity, boolean sample, Float minValue, Float maxValue) {
        return makeFloatField(name, identity, sample, minValue, maxValue, null);
    }

    public static AlertField<Float> makeFloatField(String name, boolean identity, boolean sample, Float minValue, Float maxValue, String formatString) {
        if (name == null) throw new IllegalArgumentException("name is null");
        checkForThresholdIdentity(name, identity);
        final Validator<Float> validator = (minValue == null && maxValue == null) ? null : new RangeValidator(minValue, maxValue);
        return new SimpleAlertField<>(name, Float.class, identity, sample, validator, formatString);
    }

    public static AlertField<Double> makeDoubleField(String name, boolean identity, boolean sample, Double minValue, Double maxValue) {
        return makeDoubleField(name, identity, sample, minValue, maxValue, null);
    }

    public static AlertField<Double> makeDoubleField(String name, boolean identity, boolean sample, Double minValue, Double maxValue, String formatString) {
        if (name == null) throw new IllegalArgumentException("name is null");
        checkForThresholdIdentity(name, identity);
        final Validator<Double> validator = (minValue == null && maxValue == null) ? null : new RangeValidator(minValue, maxValue);
        return new SimpleAlertField<>(name, Double.class, identity, sample, validator, formatString);
    }

    /**
     * Returns a NetflowKbpsAlertField, whose format groups digits for values above 1 and keeps up
     * to eight decimals otherwise; there is no shorter overload, so callers pass the format string
     * explicitly, null allowed.
     */
    public static AlertField<Double> makeNetflowKbpsDecimalField(String name, boolean identity, boolean sample, Double minValue, Double maxValue, String formatString) {
        if (name == null) throw new IllegalArgumentException("name is null");
        checkForThresholdIdentity(name, identity);
        final Validator<Double> validator = (minValue == null && maxValue == null) ? null : new RangeValidator(minValue, maxValue);
        return new NetflowKbpsAlertField<>(name, Double.class, identity, sample, validator, formatString);
    }

    /**
     * decimalFormat is a java.text.DecimalFormat pattern applied before formatString, for example
     * pattern #.## with format string %s%% turns 12.3456f into 12.35%.
     */
    public static AlertField<Float> makeDecimalFloatField(String name, boolean identity, boolean sample, Float minValue, Float maxValue, String formatString, String decimalFormat) {
        if (name == null) throw new IllegalArgumentException("name is null");
        checkForThresholdIdentity(name, identity);
        final Validator<Float> validator = (minValue == null && maxValue == null) ? null : new RangeValidator(minValue, maxValue);
        return new DecimalAlertField<>(name, Float.class, identity, sample, validator, formatString, decimalFormat);
    }

    /**
     * Matching uses equals, so it is exact and case-sensitive, and the name is rejected only when
     * identity is true.
     */
    private static void checkForThresholdIdentity(String name, boolean identity) {
        if (AlertTemplate.THRESHOLD.equals(name) && identity) throw new IllegalArgumentException("Cannot set an alert threshold as a identity field.");
    }
}
