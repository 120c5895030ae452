/*
 * Fixed option lists for an analytics DSCP report, identical in every value and order to the
 * application report's lists: aggregation then time series, five sort keys, NetFlow only, three
 * direction labels, no display filtering, no DNS wait, only the NONE business-hour range, and auto
 * or one-minute bins. Each getter returns a new list per call. The Arrays.asList results are
 * fixed-size and the singletonList results are immutable, so callers cannot extend them.
 */
package com.melritix.lanet.server.rest.reports.analytics;

import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.remote.netflow.request.report.FlowBinDuration;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AnalyticsDscpReportSupportedOptions implements AnalyticsReportSupportedOptions {

    @Override
    public List<ChartType> getSupportedChartTypes() {
        return Arrays.asList(ChartType.AGGREGATION, ChartType.TIME_SERIES);
    }


    @Override
    public List<TotalDataSortBy> getSupportedSortBy() {
        return Arrays.asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE, TotalDataSortBy.PACKET,
                TotalDataSortBy.PACKET_RATE, TotalDataSortBy.FLOW);
    }


    @Override
    public List<FlowTechnologyType> getSupportedFlowTechnologyType() {
        return Collections.singletonList(FlowTechnologyType.NETFLOW);
    }


    @Override
    public List<String> getSupportedDirections() {
        // These direction labels are plain strings, so a new direction must be added here with its
        // exact spelling.
        return Arrays.asList("Inbound", "Outbound", "Inbound and Outbound Combined");
    }


    @Override
    public List<String> getSupportedDisplayFilters() {
        return Collections.singletonList("No Display Filtering");
    }


    @Override
    public boolean supportWaitForDnsResolution() {
        // A constant false means this report never offers the DNS-resolution wait option.
        return false;
    }


    @Override
    public List<BusinessHoursRange> getSupportedBusinessHourRanges() {
        return Collections.singletonList(BusinessHoursRange.NONE);
    }


    @Override
    public List<FlowBinDuration> getSupportedFlowBinDuration() {
        return Arrays.asList(FlowBinDuration.AUTO, FlowBinDuration.ONE_MINUTE);
    }
}
