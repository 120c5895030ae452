/*
 * Configuration for a threshold-based alert identifier. It holds a required, non-empty list of
 * thresholds and an optional filter. An optional top-level timeOverMinutes is pushed down into
 * every threshold during construction, so afterwards only the per-threshold values remain.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierFilterConfig;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class ThresholdIdentifierConfigRequest implements AlertIdentifierConfigRequest {

    /**
     * Omitted from serialized output when empty. The constructor never keeps an empty list,
     * though.
     */
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    private final List<ThresholdRequest> thresholds;
    private final AlertIdentifierFilterConfig alertIdentifierFilterConfig;

    @JsonCreator
    public ThresholdIdentifierConfigRequest(
            @JsonProperty(value = "thresholds") final List<ThresholdRequest> thresholds,
            @JsonProperty(value = "filter") final AlertIdentifierFilterConfig alertIdentifierFilterConfig,
            @JsonProperty(value = "timeOverMinutes") Integer timeOverMinutes
    ) {
        // Validation runs before anything is stored, so a rejected request never yields a
        // half-built object.
        ValidationUtils.checkNull(thresholds);

        if (thresholds.isEmpty()) {
            throw new IllegalArgumentException("Empty thresholds are not allowed for this type of alert.");
        }

        // Example: a top-level value of 5 with two thresholds whose own value is null yields two
        // copies carrying 5. If any threshold already has a value such as 10, the whole request
        // fails.
        if (timeOverMinutes != null) {
            this.thresholds = thresholds.stream()
                    .map(thresholdRequest -> {
                        if (thresholdRequest.getTimeOverMinutes() == null) {
                            // ThresholdRequest is immutable, so a copy is built rather than the
                            // original being changed.
                            return new ThresholdRequest(
                                    thresholdRequest.getEnabled(),
                                    thresholdRequest.getSeverity(),
                                    thresholdRequest.getValue(),
                                    thresholdRequest.getLabel(),
                                    timeOverMinutes
                            );
                        } else {
                            throw new IllegalArgumentException(
                                    "timeOverMinutes much be defined in *either* the top level or threshold level, not both."
                            );
                        }
                    })
                    .collect(Collectors.toList());
        } else {
            // Without a top-level value, the caller's list is kept as given and each threshold
            // keeps its own timeOverMinutes.
            this.thresholds = thresholds;
        }

        this.alertIdentifierFilterConfig = alertIdentifierFilterConfig;
    }

    public List<ThresholdRequest> getThresholds() {
        return thresholds;
    }

    @Override
    public AlertIdentifierFilterConfig getAlertIdentifierFilterConfig() {
        return alertIdentifierFilterConfig;
    }

    /**
     * timeOverMinutes is not compared separately. After construction it lives only inside the
     * thresholds, which are compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ThresholdIdentifierConfigRequest that = (ThresholdIdentifierConfigRequest) o;
        return Objects.equals(thresholds, that.thresholds) &&
                Objects.equals(alertIdentifierFilterConfig, that.alertIdentifierFilterConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(thresholds, alertIdentifierFilterConfig);
    }
}
