/*
 * Collects per-entry statistics for one route-map tag, keyed by sequence number.
 */
package com.melritix.lanet.commons.remote.dto.routing.routemap;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class RouteMapStatistics implements Serializable {
    private Map<Integer, RouteMapEntryStatistic> entryStatistics;
    private String mapTag;

    public RouteMapStatistics(final String mapTag) {
        this.mapTag = mapTag;
        // A TreeMap keeps entries in ascending sequence order, so putting 20 then 10 iterates 10
        // and then 20. A repeated number replaces the earlier statistic, and a null number throws
        // NullPointerException.
        this.entryStatistics = new TreeMap<>();
    }

    public void putEntryStatistic(final Integer sequenceNumber, final RouteMapEntryStatistic statistic) {
        this.entryStatistics.put(sequenceNumber, statistic);
    }

    public Map<Integer, RouteMapEntryStatistic> getEntryStatistics() {
        return this.entryStatistics;
    }

    public String getMapTag() {
        return this.mapTag;
    }
}
