/*
 * A mutable bean for JSON binding, filled through the no-argument constructor and setters, with
 * unknown JSON properties ignored.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Set;

/**
 * Time range (epoch millis) and optional SSIDs to base the Apple Fastlane suggestion on.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppleFastlaneSugesstionRequest {

    /**
     * An omitted SSID set stays null, unlike the two primitive times, which default to 0 when
     * absent.
     */
    private Set<String> ssids;
    private long startTime;
    private long endTime;

    public AppleFastlaneSugesstionRequest() {
    }

    public Set<String> getSsids() {
        return ssids;
    }

    public void setSsids(Set<String> ssids) {
        this.ssids = ssids;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
