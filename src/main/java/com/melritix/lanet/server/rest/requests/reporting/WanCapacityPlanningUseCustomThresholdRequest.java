/*
 * Single-flag request that Jackson builds through the annotated constructor from the
 * useCustomThreshold property; the flag has no setter, so it is fixed after construction.
 */
package com.melritix.lanet.server.rest.requests.reporting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class WanCapacityPlanningUseCustomThresholdRequest {

    private boolean useCustomThreshold;

    @JsonCreator
    public WanCapacityPlanningUseCustomThresholdRequest(@JsonProperty("useCustomThreshold") boolean useCustomThreshold) {
        this.useCustomThreshold = useCustomThreshold;
    }

    public boolean getUseCustomThreshold() {
        return useCustomThreshold;
    }
}
