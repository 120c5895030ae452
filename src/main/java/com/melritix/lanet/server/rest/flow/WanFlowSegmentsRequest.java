package com.melritix.lanet.server.rest.flow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request for the top WAN flows of a site: start and end are ISO-8601 instants, direction an
 * interface direction display name, sortValue a sort display name, resultCount the number of
 * flows. applicationName optionally limits the flows to one application.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WanFlowSegmentsRequest {

    private String start;
    private String end;
    private String direction;
    private String applicationName;
    private int resultCount;
    private String sortValue;

    public WanFlowSegmentsRequest() {
    }

    public WanFlowSegmentsRequest(String start, String end, String direction, String applicationName, int resultCount, String sortValue) {
        this.start = start;
        this.end = end;
        this.direction = direction;
        this.applicationName = applicationName;
        this.resultCount = resultCount;
        this.sortValue = sortValue;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getDirection() {
        return direction;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public int getResultCount() {
        return resultCount;
    }

    public String getSortValue() {
        return sortValue;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[start=" + start + ", end=" + end + ", direction=" + direction + ", applicationName=" + applicationName
                + ", resultCount=" + resultCount + ", sortValue=" + sortValue + ']';
    }
}
