/*
 * Immutable request body that Jackson builds through the annotated constructor, carrying a display
 * name, an optional search string, a list of per-severity thresholds and an integer rank. Unknown
 * JSON properties are dropped rather than failing the bind, and the only validation is the null
 * check on two fields in the constructor.
 */
package com.melritix.lanet.server.rest.requests.reporting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WanCapacityPlanningCustomThresholdConfigRequest {

    private final String                                 displayName;
    private final String                                 flexSearch;
    private final List<WanCapacityPlanningThresholdRequest> thresholds;
    /**
     * Primitive, so a request that omits rank binds as 0 under Jackson's default settings rather
     * than null.
     */
    private final int                                    rank;

    @JsonCreator
    public WanCapacityPlanningCustomThresholdConfigRequest(@JsonProperty("displayName") final String displayName,
            @JsonProperty("flexSearch") final String flexSearch,
            @JsonProperty("thresholds") final List<WanCapacityPlanningThresholdRequest> thresholds,
            @JsonProperty("rank") final int rank) {
        // Only displayName and thresholds go through checkNull; flexSearch may be null.
        ValidationUtils.checkNull(displayName);
        ValidationUtils.checkNull(thresholds);

        this.displayName = displayName;
        this.flexSearch = flexSearch;
        // The list reference is stored as received, so getThresholds hands back that same list.
        this.thresholds = thresholds;
        this.rank = rank;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFlexSearch() {
        return flexSearch;
    }

    public List<WanCapacityPlanningThresholdRequest> getThresholds() {
        return thresholds;
    }

    public int getRank() {
        return rank;
    }

    @Override
    public String toString() {
        return "WanCapacityPlanningCustomThresholdConfigRequest{" +
                "displayName='" + displayName + '\'' +
                ", flexSearch='" + flexSearch + '\'' +
                ", thresholds=" + thresholds +
                ", rank=" + rank +
                '}';
    }
}
