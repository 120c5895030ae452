/*
 * Immutable response carrying one flag on custom WAN capacity-planning thresholds, which Jackson
 * reads through isUseCustomThreshold.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class WanCapacityPlanningUseCustomThresholdResponse {

    private final boolean useCustomThreshold;

    @JsonCreator
    public WanCapacityPlanningUseCustomThresholdResponse(@JsonProperty boolean useCustomThreshold) {
        this.useCustomThreshold = useCustomThreshold;
    }

    public boolean isUseCustomThreshold() {
        return this.useCustomThreshold;
    }
}
