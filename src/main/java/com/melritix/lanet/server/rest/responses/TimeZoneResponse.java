package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.server.rest.resources.TimeZoneResource;

/**
 * A time zone as offered to clients: its id, display name ("(GMT-05:00) America/New York"),
 * standard and current offsets in seconds, whether daylight saving can be enabled for it, and
 * whether it is enabled (null when not known). The no-argument form leaves every field unset.
 */
public class TimeZoneResponse {

    private String id;
    private String displayName;
    private Integer standardOffset;
    private Integer currentOffset;
    private Boolean supportsDst;
    private Boolean dstEnabled;

    public TimeZoneResponse() {
    }

    public TimeZoneResponse(TimeZoneResource resource) {
        this.id = resource.getZoneIdString();
        this.displayName = resource.toString();
        this.standardOffset = resource.getStandardOffsetValue();
        this.currentOffset = resource.getCurrentOffsetValue();
        this.supportsDst = resource.supportsDst();
        this.dstEnabled = resource.isDstEnabled();
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Integer getStandardOffset() {
        return standardOffset;
    }

    public Integer getCurrentOffset() {
        return currentOffset;
    }

    public Boolean getSupportsDst() {
        return supportsDst;
    }

    public Boolean getDstEnabled() {
        return dstEnabled;
    }
}
