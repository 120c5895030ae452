/*
 * Immutable description of one custom WAN capacity-planning threshold configuration: an id, a
 * display name, optional flexSearch text, its thresholds and a rank. Jackson creates it through
 * the annotated constructor, and code can also build it directly.
 */
package com.melritix.lanet.server.rest.responses.reporting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.UUID;

public class WanCapacityPlanningCustomThresholdConfigResponse {

    private final UUID id;
    private final String displayName;
    private final String flexSearch;
    private final List<WanCapacityPlanningThresholdResponse> thresholds;
    private final int rank;

    /**
     * Jackson binds each named JSON property to the matching argument; a missing rank arrives as 0
     * because it is a primitive int.
     */
    @JsonCreator
    public WanCapacityPlanningCustomThresholdConfigResponse(
            @JsonProperty("id") UUID id,
            @JsonProperty("displayName") String displayName,
            @JsonProperty("flexSearch") String flexSearch,
            @JsonProperty("thresholds") List<WanCapacityPlanningThresholdResponse> thresholds,
            @JsonProperty("rank") int rank) {
        // The id, displayName and thresholds go through ValidationUtils.checkNull, while
        // flexSearch is stored unchecked and may be null.
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(displayName);
        ValidationUtils.checkNull(thresholds);

        this.id = id;
        this.displayName = displayName;
        this.flexSearch = flexSearch;
        // Stored without copying, so getThresholds returns the same list the caller passed in.
        this.thresholds = thresholds;
        this.rank = rank;
    }

    public UUID getId() {
        return this.id;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getFlexSearch() {
        return this.flexSearch;
    }

    public List<WanCapacityPlanningThresholdResponse> getThresholds() {
        return this.thresholds;
    }

    public int getRank() {
        return this.rank;
    }
}
