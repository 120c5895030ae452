/*
 * Immutable wrapper that serializes a list of custom threshold configurations under the property
 * configs.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

public class WanCapacityPlanningCustomThresholdConfigsResponse {

    private final List<WanCapacityPlanningCustomThresholdConfigResponse> configs;

    @JsonCreator
    public WanCapacityPlanningCustomThresholdConfigsResponse(@JsonProperty("configs") List<WanCapacityPlanningCustomThresholdConfigResponse> configs) {
        ValidationUtils.checkNull(configs);

        // The list goes through ValidationUtils.checkNull and is kept as passed, not copied, so
        // getConfigs returns the caller's own list.
        this.configs = configs;

    }

    public List<WanCapacityPlanningCustomThresholdConfigResponse> getConfigs() {
        return this.configs;
    }
}
