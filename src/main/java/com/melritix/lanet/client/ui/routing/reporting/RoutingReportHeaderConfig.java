/*
 * Holds header options that do not change after construction: the sort choices for total data, the
 * default choice, and whether aggregation types are included. Values are stored as given, with no
 * null check and no copy of the list.
 */
package com.melritix.lanet.client.ui.routing.reporting;

import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;

import java.util.List;

public class RoutingReportHeaderConfig {

    private final List<TotalDataSortBy> totalDataSortBy;
    private final TotalDataSortBy defaultTotalDataSortBy;
    private final boolean includeAggregationTypes;

    public RoutingReportHeaderConfig(List<TotalDataSortBy> totalDataSortBy, TotalDataSortBy defaultTotalDataSortBy, boolean includeAggregationTypes) {
        this.includeAggregationTypes = includeAggregationTypes;
        this.totalDataSortBy = totalDataSortBy;
        this.defaultTotalDataSortBy = defaultTotalDataSortBy;
    }

    public TotalDataSortBy getDefaultTotalDataSortBy() {
        return defaultTotalDataSortBy;
    }

    public List<TotalDataSortBy> getTotalDataSortBy() {
        return totalDataSortBy;
    }

    public boolean isIncludeAggregationTypes() {
        return includeAggregationTypes;
    }

}
