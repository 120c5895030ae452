/*
 * Wraps one time range identifier taken from the "timeRangeId" JSON key; the value is set once in
 * the constructor and never changes.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

public class TimeRangeRestrictionRequest extends MetadataWrappedResponse {

    private final String timeRangeId;

    @JsonCreator
    public TimeRangeRestrictionRequest(@JsonProperty("timeRangeId") String timeRangeId) {
        // Checked before assignment, so a check that throws stops construction with no field set.
        ValidationUtils.checkEmptyString(timeRangeId);

        this.timeRangeId = timeRangeId;
    }

    public String getTimeRangeId() {
        return timeRangeId;
    }
}
