package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Common query of the sankey charts: the full time range in epoch millis, the range of sub time
 * range indexes to show (null for all), and an optional flex search.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class SankeyRequest {

    private long timeRangeStartTime;
    private long timeRangeEndTime;
    private Integer startIndex;
    private Integer endIndex;
    private FlexSearchRequest flexSearch;

    protected SankeyRequest() {
    }

    public long getTimeRangeStartTime() {
        return timeRangeStartTime;
    }

    public void setTimeRangeStartTime(long timeRangeStartTime) {
        this.timeRangeStartTime = timeRangeStartTime;
    }

    public long getTimeRangeEndTime() {
        return timeRangeEndTime;
    }

    public void setTimeRangeEndTime(long timeRangeEndTime) {
        this.timeRangeEndTime = timeRangeEndTime;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }

    public FlexSearchRequest getFlexSearch() {
        return flexSearch;
    }

    public void setFlexSearch(FlexSearchRequest flexSearch) {
        this.flexSearch = flexSearch;
    }
}
