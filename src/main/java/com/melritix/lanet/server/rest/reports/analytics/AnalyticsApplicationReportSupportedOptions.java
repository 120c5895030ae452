/*
 * Fixed option lists that an analytics application report accepts: two chart types, five sort
 * keys, NetFlow as the only flow technology, three direction labels, one display filter, only the
 * NONE business-hour range, no DNS wait, and auto or one-minute bins.
 * AnalyticsReportBuildingServiceImpl creates an instance when it builds the application report and
 * again when it builds the DSCP report. Each getter builds a new list on every call. Lists from
 * Arrays.asList are fixed-size and singletonList lists are immutable, so callers must not add to
 * either kind.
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

public class AnalyticsApplicationReportSupportedOptions implements AnalyticsReportSupportedOptions {
    @Override
    public List<ChartType> getSupportedChartTypes() {
        // Aggregation comes before time series here; the top-conversation options list the same
        // two types in the opposite order.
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
        // Directions are free strings, not enum constants, so these three exact spellings are the
        // only direction values this report lists.
        return Arrays.asList("Inbound", "Outbound", "Inbound and Outbound Combined");
    }


    @Override
    public List<String> getSupportedDisplayFilters() {
        return Collections.singletonList("No Display Filtering");
    }


    @Override
    public boolean supportWaitForDnsResolution() {
        // Returning false tells callers that this report offers no option to wait for DNS
        // resolution.
        return false;
    }


    @Override
    public List<BusinessHoursRange> getSupportedBusinessHourRanges() {
        return Collections.singletonList(BusinessHoursRange.NONE);
    }


    @Override
    public List<FlowBinDuration> getSupportedFlowBinDuration() {
        // Only two bin sizes are listed, so any other FlowBinDuration constant is outside what
        // this report accepts.
        return Arrays.asList(FlowBinDuration.AUTO, FlowBinDuration.ONE_MINUTE);
    }
}
