/*
 * Lists which values an analytics report accepts for each query option: chart type, sort key, flow
 * technology, direction, display filter, DNS wait, business-hour range and bin size. Three classes
 * implement it with fixed lists, and the transparency evaluator producer passes an instance to
 * each evaluator factory it runs.
 */
package com.melritix.lanet.server.rest.reports.analytics;

import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.List;

public interface AnalyticsReportSupportedOptions {

    List<ChartType> getSupportedChartTypes();


    List<TotalDataSortBy> getSupportedSortBy();


    List<FlowTechnologyType> getSupportedFlowTechnologyType();


    List<String> getSupportedDirections();


    List<String> getSupportedDisplayFilters();


    boolean supportWaitForDnsResolution();


    List<BusinessHoursRange> getSupportedBusinessHourRanges();


    List<FlowBinDuration> getSupportedFlowBinDuration();
}
