/*
 * Immutable value describing one alert threshold: whether it is on, its severity, the numeric
 * limit, a display label, and how many minutes a condition must hold. Deserialized from JSON
 * through the constructor.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ThresholdRequest {

    private final Boolean enabled;
    private final DefaultAlertLabel severity;
    private final Double value;
    private final String label;
    private final Integer timeOverMinutes;

    /**
     * Stores every field as given, with no validation. Any of them may be null, including enabled,
     * value and timeOverMinutes.
     */
    @JsonCreator
    public ThresholdRequest(
            @JsonProperty("enabled") final Boolean enabled,
            @JsonProperty("severity") final DefaultAlertLabel severity,
            @JsonProperty("value") final Double value,
            @JsonProperty("label") final String label,
            @JsonProperty("timeOverMinutes") final Integer timeOverMinutes
    ) {
        this.enabled = enabled;
        this.severity = severity;
        this.value = value;
        this.label = label;
        this.timeOverMinutes = timeOverMinutes;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public DefaultAlertLabel getSeverity() {
        return severity;
    }

    public Double getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public Integer getTimeOverMinutes() {
        return timeOverMinutes;
    }

    /**
     * Two thresholds are equal only when all five fields match. This lets lists of thresholds be
     * compared as values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ThresholdRequest that = (ThresholdRequest) o;
        return Objects.equals(enabled, that.enabled) &&
                Objects.equals(value, that.value) &&
                Objects.equals(severity, that.severity) &&
                Objects.equals(label, that.label) &&
                Objects.equals(timeOverMinutes, that.timeOverMinutes);
    }

    /**
     * Hashes the same five fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(enabled, value, severity, label, timeOverMinutes);
    }
}
