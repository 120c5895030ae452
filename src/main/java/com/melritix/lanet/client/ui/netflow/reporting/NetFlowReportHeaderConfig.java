package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;

import java.util.List;

/**
 * This class encapsulates the header configuration for a NetFlow report panel.
 *
 */
public class NetFlowReportHeaderConfig {

    private final List<TotalDataSortBy> totalDataSortBy;
    private final TotalDataSortBy defaultTotalDataSortBy;
    private final boolean includeAggregationTypes;
    private final boolean flowTechnologyTypesAvailable;
    private final boolean hasSystemQuery;

    /**
     * Flow technology types and system query both default to false.
     */
    public NetFlowReportHeaderConfig(List<TotalDataSortBy> totalDataSortBy, TotalDataSortBy defaultTotalDataSortBy, boolean includeAggregationTypes) {
        this(totalDataSortBy, defaultTotalDataSortBy, includeAggregationTypes, false, false);
    }

    public NetFlowReportHeaderConfig(List<TotalDataSortBy> totalDataSortBy, TotalDataSortBy defaultTotalDataSortBy, boolean includeAggregationTypes, boolean showFlowTechnologyTypes) {
        // System query defaults to false.
        this(totalDataSortBy, defaultTotalDataSortBy, includeAggregationTypes, showFlowTechnologyTypes, false);
    }

    /**
     * Constructor
     * @param totalDataSortBy sort options for report results
     * @param defaultTotalDataSortBy default sort option for report results
     * @param includeAggregationTypes include toggle buttons for aggregation types
     * @param showFlowTechnologyTypes display option for all types of flow technology 
     * @param hasSystemQuery Represents whether the flex flow result is generated from the system query.
     */
    public NetFlowReportHeaderConfig(List<TotalDataSortBy> totalDataSortBy, TotalDataSortBy defaultTotalDataSortBy,
    		boolean includeAggregationTypes, boolean showFlowTechnologyTypes, boolean hasSystemQuery) {
        this.includeAggregationTypes = includeAggregationTypes;
        // The list is kept by reference, so later changes by the caller show through
        // getTotalDataSortBy.
        this.totalDataSortBy = totalDataSortBy;
        this.defaultTotalDataSortBy = defaultTotalDataSortBy;
        this.flowTechnologyTypesAvailable = showFlowTechnologyTypes;
        // Tells whether the flex flow result came from the system query.
        this.hasSystemQuery = hasSystemQuery;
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

    public boolean isFlowTechnologyTypesAvailable() {
	return flowTechnologyTypesAvailable;
    }

    public boolean hasSystemQuery() {
        return hasSystemQuery;
    }

}
