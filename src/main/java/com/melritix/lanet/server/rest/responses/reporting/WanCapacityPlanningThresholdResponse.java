/*
 * Immutable single threshold of a custom capacity-planning configuration: a severity name, an
 * integer value and a match string.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

public class WanCapacityPlanningThresholdResponse {

    private final String severity;
    private final int value;
    private final String match;

    @JsonCreator
    public WanCapacityPlanningThresholdResponse(@JsonProperty String severity, @JsonProperty int value, @JsonProperty String match) {
        // Both severity and match go through ValidationUtils.checkNull, while value is a primitive
        // and any int is accepted, including negatives.
        ValidationUtils.checkNull(severity);
        ValidationUtils.checkNull(match);
        this.severity = severity;
        this.value = value;
        this.match = match;
    }

    public String getSeverity() {
        return this.severity;
    }

    public int getValue() {
        return this.value;
    }

    public String getMatch() {
        return this.match;
    }
}
