package com.melritix.lanet.server.rest.responses;

/**
 * One sub time range of a sankey chart: its index in the breakdown and its start and end in epoch
 * millis.
 */
public class SubTimeRangeResponse {

    private final int index;
    private final long startTime;
    private final long endTime;

    public SubTimeRangeResponse(int index, long startTime, long endTime) {
        this.index = index;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public int getIndex() {
        return index;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
