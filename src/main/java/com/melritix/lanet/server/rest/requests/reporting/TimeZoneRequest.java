package com.melritix.lanet.server.rest.requests.reporting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * The time zone a report is run in: a zone id such as "America/New_York", and whether daylight
 * saving is applied (null lets the server decide from the zone).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeZoneRequest {

    private String id;
    private Boolean enableDst;

    public TimeZoneRequest() {
    }

    public TimeZoneRequest(String id, Boolean enableDst) {
        this.id = id;
        this.enableDst = enableDst;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getEnableDst() {
        return enableDst;
    }

    public void setEnableDst(Boolean enableDst) {
        this.enableDst = enableDst;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeZoneRequest that = (TimeZoneRequest) o;
        return Objects.equals(id, that.id) && Objects.equals(enableDst, that.enableDst);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, enableDst);
    }
}
