/*
 * Holds a full time range's start and end together with its sub ranges. Everything is set once in
 * the constructor and only read afterwards.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.List;

/**
 * The breakdown of a sankey chart's full time range (epoch millis) into sub time ranges.
 */
public class SubTimeRangesResponse extends MetadataWrappedResponse {

    /**
     * Start and end are boxed Long, so either may be null. Nothing here checks that start precedes
     * end or that the sub ranges fall inside them.
     */
    private final Long timeRangeStart;
    private final Long timeRangeEnd;
    private final List<SubTimeRangeResponse> subTimeRanges;

    public SubTimeRangesResponse(Long timeRangeStart, Long timeRangeEnd, List<SubTimeRangeResponse> subTimeRanges) {
        this.timeRangeStart = timeRangeStart;
        this.timeRangeEnd = timeRangeEnd;
        // The list is kept as passed, not copied, so later changes to it by the caller show up
        // here.
        this.subTimeRanges = subTimeRanges;
    }

    public Long getTimeRangeStart() {
        return timeRangeStart;
    }

    public Long getTimeRangeEnd() {
        return timeRangeEnd;
    }

    public List<SubTimeRangeResponse> getSubTimeRanges() {
        return subTimeRanges;
    }
}
