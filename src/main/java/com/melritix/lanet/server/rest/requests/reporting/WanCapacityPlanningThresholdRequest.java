/*
 * Immutable value for one threshold entry, bound by Jackson from the severity, value and match
 * properties through the annotated constructor, while unknown properties are ignored. No field is
 * checked here, so missing strings arrive as null and a missing value as 0 under Jackson's default
 * settings.
 */
package com.melritix.lanet.server.rest.requests.reporting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WanCapacityPlanningThresholdRequest {

    private final String severity;
    private final int value;
    private final String match;

    @JsonCreator
    public WanCapacityPlanningThresholdRequest(@JsonProperty("severity") String severity, @JsonProperty("value") int value, @JsonProperty("match") String match) {
        this.severity = severity;
        this.value = value;
        this.match = match;
    }

    public String getSeverity() {
        return severity;
    }

    public int getValue() {
        return value;
    }

    public String getMatch() {
        return match;
    }

    @Override
    public String toString() {
        return "WanCapacityPlanningThresholdRequest{" +
                "severity='" + severity + '\'' +
                ", value=" + value +
                ", match='" + match + '\'' +
                '}';
    }
}
