/*
 * Pairs a report window with two maps: one keyed by IpslaTestHealthItem that holds each test's
 * IpslaAggregateItem, and one keyed by a Long that holds IpslaHealthItem values.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IpslaCompleteHealthResult extends IpslaReportResult {
    /**
     * Both maps are package-visible and start as empty HashMaps. Lookups in this map depend on how
     * IpslaTestHealthItem defines equals and hashCode.
     */
    Map<IpslaTestHealthItem, IpslaAggregateItem> testDataMap = new HashMap<>();
    Map<Long, IpslaHealthItem> timeSeriesDataMap = new HashMap<>();

    public IpslaCompleteHealthResult(Date startDate, Date endDate) {
        super(startDate, endDate);
    }

    public Map<IpslaTestHealthItem, IpslaAggregateItem> getTestDataMap() {
        return testDataMap;
    }

    public Map<Long, IpslaHealthItem> getTimeSeriesDataMap() {
        return timeSeriesDataMap;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to it are visible here.
     */
    public void setTestDataMap(Map<IpslaTestHealthItem, IpslaAggregateItem> testDataMap) {
        this.testDataMap = testDataMap;
    }

    public void setTimeSeriesDataMap(Map<Long, IpslaHealthItem> timeSeriesDataMap) {
        this.timeSeriesDataMap = timeSeriesDataMap;
    }

}
