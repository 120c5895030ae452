/*
 * Query parameters for user audit records: an activity type that must be present, optional start
 * and end times and optional user names, all set once by the Jackson creator.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class UserAuditRequest {

    private final String activityType;
    private final Long startTime;
    private final Long endTime;
    private final List<String> userNames;

    @JsonCreator
    public UserAuditRequest(@JsonProperty("activityType") String activityType,
                            @JsonProperty("startTime") Long startTime,
                            @JsonProperty("endTime") Long endTime,
                            @JsonProperty("userNames") List<String> userNames) {
        // Only activityType is checked; start and end times may be null and are not compared, so
        // an end before the start is accepted here.
        ValidationUtils.checkEmptyString(activityType, "activityType cannot be empty");

        this.activityType = activityType;
        this.startTime = startTime;
        this.endTime = endTime;
        // The list is kept as passed, not copied, so later changes the caller makes to it show
        // through getUserNames.
        this.userNames = userNames;
    }

    public String getActivityType() {
        return activityType;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public List<String> getUserNames() {
        return userNames;
    }
}
