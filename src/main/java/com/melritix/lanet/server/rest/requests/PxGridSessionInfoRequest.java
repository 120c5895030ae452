/*
 * Holds an account name with start and end times from a JSON body, built by Jackson through the
 * annotated constructor and marked Serializable.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

public class PxGridSessionInfoRequest implements Serializable {
    private final String accountName;
    private final Long startTime;
    private final Long endTime;

    @JsonCreator
    public PxGridSessionInfoRequest(
            @JsonProperty("accountName") String accountName,
            @JsonProperty("startTime") Long startTime,
            @JsonProperty("endTime") Long endTime
    ) {
        // The times are boxed Longs, so an absent property arrives as null, and that null is what
        // these checks catch. accountName is not checked, and no order between the two times is
        // enforced, so a start of 200 with an end of 100 is accepted.
        ValidationUtils.checkNull(startTime, "startTime is null");
        ValidationUtils.checkNull(endTime, "endTime is null");
        this.accountName = accountName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public String getAccountName() {
        return accountName;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }
}
