/*
 * Holds one threshold setting for an alert label: whether it is enabled, the event property it
 * reads, its label type, the numeric limit and a duration in minutes. evaluate compares a measured
 * value against the stored limit through AlertThresholdEvaluator, and mergeKeepingExisting fills
 * this instance's null settings from another instance. Equality and hashing use all five fields.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Every field is final and set once in the constructor; no argument is checked, so any field may
 * be null.
 */
@Immutable
public class LabeledAlertThreshold<T extends Number> implements Serializable {
    private final Boolean enabled;
    private final String eventPropertyLabel;
    private final DefaultAlertLabel type;
    private final T value;
    private final Integer timeOverMinutes;

    public LabeledAlertThreshold(Boolean enabled,
                                 String eventPropertyLabel,
                                 DefaultAlertLabel type,
                                 T value,
                                 Integer timeOverMinutes) {
        this.enabled = enabled;
        this.eventPropertyLabel = eventPropertyLabel;
        this.type = type;
        this.value = value;
        this.timeOverMinutes = timeOverMinutes;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public DefaultAlertLabel getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public String getEventPropertyLabel() {
        return eventPropertyLabel;
    }

    public Integer getTimeOverMinutes() {
        return timeOverMinutes;
    }

    /**
     * Passes the stored limit as the threshold to evaluateThreshold, never to the less-than
     * variant.
     */
    public ThresholdEvaluationResult evaluate(Number value) {
        return evaluateThreshold(this.value, value);
    }

    /**
     * Each field is chosen separately, and a non-null field of this object wins. Example:
     * enabled=null, value=5 merged with enabled=true, value=9 gives enabled=true, value=5. The
     * result's type parameter is a wildcard because value may come from other.
     */
    public LabeledAlertThreshold<?> mergeKeepingExisting(LabeledAlertThreshold<?> other) {
        ValidationUtils.checkNull(other);

        return new LabeledAlertThreshold<>(
                enabled == null ? other.enabled : enabled,
                eventPropertyLabel == null ? other.eventPropertyLabel : eventPropertyLabel,
                type == null ? other.type : type,
                value == null ? other.value : value,
                timeOverMinutes == null ? other.timeOverMinutes : timeOverMinutes);
    }

    public static ThresholdEvaluationResult evaluateThreshold(Number threshold, Number value) {
        return AlertThresholdEvaluator.evaluate(threshold, value);
    }

    public static ThresholdEvaluationResult evaluateLessThanThreshold(Number threshold, Number value) {
        return AlertThresholdEvaluator.evaluateLessThan(threshold, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never equals a base
        // instance; type is compared by reference.
        if (o == null || getClass() != o.getClass()) return false;
        LabeledAlertThreshold<?> that = (LabeledAlertThreshold<?>) o;
        return Objects.equals(enabled, that.enabled) &&
                Objects.equals(eventPropertyLabel, that.eventPropertyLabel) &&
                type == that.type &&
                Objects.equals(value, that.value) &&
                Objects.equals(timeOverMinutes, that.timeOverMinutes);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal thresholds hash alike.
        return Objects.hash(enabled, eventPropertyLabel, type, value, timeOverMinutes);
    }
}
