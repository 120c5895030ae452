/*
 * A mutable bean for JSON binding, filled through the no-argument constructor and setters, with
 * unknown properties ignored. No check ties the two times together, so a start after the end is
 * passed on as given.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Filters for the prediction reports: time range in epoch millis, optional flex search, and the
 * maximum number of reports.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyticsPredictionReportsRequest {

    /**
     * Primitive longs: an omitted time reads as 0, not null, so a missing bound cannot be told
     * apart from the epoch start.
     */
    private long startTimeMillis;
    private long endTimeMillis;
    private String flexSearch;
    /**
     * An omitted limit likewise reads as 0.
     */
    private int limit;

    public AnalyticsPredictionReportsRequest() {
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public void setStartTimeMillis(long startTimeMillis) {
        this.startTimeMillis = startTimeMillis;
    }

    public long getEndTimeMillis() {
        return endTimeMillis;
    }

    public void setEndTimeMillis(long endTimeMillis) {
        this.endTimeMillis = endTimeMillis;
    }

    public String getFlexSearch() {
        return flexSearch;
    }

    public void setFlexSearch(String flexSearch) {
        this.flexSearch = flexSearch;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
