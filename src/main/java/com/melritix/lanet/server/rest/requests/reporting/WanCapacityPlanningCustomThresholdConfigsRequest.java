/*
 * Wrapper for a JSON object whose configs array binds element by element to single custom
 * threshold configs, built by Jackson through the annotated constructor.
 */
package com.melritix.lanet.server.rest.requests.reporting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class WanCapacityPlanningCustomThresholdConfigsRequest {

    private final List<WanCapacityPlanningCustomThresholdConfigRequest> configs;

    @JsonCreator
    public WanCapacityPlanningCustomThresholdConfigsRequest(@JsonProperty("configs") List<WanCapacityPlanningCustomThresholdConfigRequest> configs) {
        // An empty list passes here; only a null or missing configs value reaches checkNull as
        // null.
        ValidationUtils.checkNull(configs);

        this.configs = configs;
    }

    public List<WanCapacityPlanningCustomThresholdConfigRequest> getConfigs() {
        return configs;
    }

    @Override
    public String toString() {
        return "WanCapacityPlanningCustomThresholdConfigsRequest{" +
                "configs=" + configs +
                '}';
    }
}
