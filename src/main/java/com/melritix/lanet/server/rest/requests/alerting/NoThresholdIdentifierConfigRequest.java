/*
 * Holds the thresholds and filter of an alert identifier config, built by Jackson through the
 * annotated constructor. That constructor guarantees thresholds is never null. It folds an
 * optional top-level timeOverMinutes into each threshold rather than storing it, and rejects a
 * time set both at the top level and on a threshold.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierFilterConfig;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class NoThresholdIdentifierConfigRequest implements AlertIdentifierConfigRequest
{
    private final List<ThresholdRequest> thresholds;
    private final AlertIdentifierFilterConfig alertIdentifierFilterConfig;

    @JsonCreator
    public NoThresholdIdentifierConfigRequest(
        @JsonProperty("thresholds") List<ThresholdRequest> thresholds,
        @JsonProperty("filter") AlertIdentifierFilterConfig alertIdentifierFilterConfig,
        @JsonProperty("timeOverMinutes") Integer timeOverMinutes
    )
    {
        // A top level timeOverMinutes is copied onto every threshold
        if (timeOverMinutes != null)
        {
            // With no thresholds, a single threshold carrying only the time is made, e.g.
            // timeOverMinutes 10 and no list gives [ThresholdRequest(null, null, null, null, 10)].
            if (thresholds == null || thresholds.isEmpty())
            {
                this.thresholds = Collections.singletonList(new ThresholdRequest(null, null, null, null, timeOverMinutes));
            }
            else
            {
                // Each threshold is rebuilt with the top-level time: top-level 10 over two
                // thresholds without a time yields two copies with 10, but if either already has a
                // time the constructor throws IllegalArgumentException.
                this.thresholds = thresholds.stream().map(thresholdRequest ->
                {
                    if (thresholdRequest.getTimeOverMinutes() != null)
                    {
                        throw new IllegalArgumentException("timeOverMinutes much be defined in *either* the top level or threshold level, not both.");
                    }

                    return new ThresholdRequest(
                        thresholdRequest.getEnabled(),
                        thresholdRequest.getSeverity(),
                        thresholdRequest.getValue(),
                        thresholdRequest.getLabel(),
                        timeOverMinutes
                    );
                }).collect(Collectors.toList());
            }
        }
        else if (thresholds == null)
        {
            this.thresholds = Collections.emptyList();
        }
        else
        {
            // Without a top-level time the given list is kept as is, not copied.
            this.thresholds = thresholds;
        }

        this.alertIdentifierFilterConfig = alertIdentifierFilterConfig;
    }

    public List<ThresholdRequest> getThresholds()
    {
        return thresholds;
    }

    @Override public AlertIdentifierFilterConfig getAlertIdentifierFilterConfig()
    {
        return alertIdentifierFilterConfig;
    }

    /**
     * Compares thresholds and filter only; the top-level time is not kept apart from the
     * thresholds it was folded into.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        NoThresholdIdentifierConfigRequest that = (NoThresholdIdentifierConfigRequest) o;
        return Objects.equals(thresholds, that.thresholds) &&
            Objects.equals(alertIdentifierFilterConfig, that.alertIdentifierFilterConfig);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(thresholds, alertIdentifierFilterConfig);
    }
}
