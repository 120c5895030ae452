/*
 * Describes one analytics report for the REST layer. The constructor turns a report type into the
 * identifiers the base class expects and always files the report under ReportCategory.ANALYTICS.
 * It keeps two flags about whether the report may cover all devices or all interfaces.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.server.rest.flow.AnalyticsReportFactory;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.List;
import java.util.Set;

public class AnalyticsReportResource extends AbstractReportResource {

    private final Boolean allowsAllDevices;
    private final Boolean allowsAllInterfaces;

    public AnalyticsReportResource(AnalyticsReportFactory.ReportType reportType,
                                   String groupName,
                                   ChartType defaultChartType,
                                   List<ChartType> supportedChartTypes,
                                   Set<QueryParameterType<?>> requiredParameters,
                                   DefaultParameterValueContainer defaultValues,
                                   ParameterOptionsContainer restrictedOptions,
                                   Boolean allowsAllDevices,
                                   Boolean allowsAllInterfaces) {
        // The report's identity comes entirely from reportType: its numeric id as text (an id of 7
        // becomes "7"), its enum constant name and its display name. The other arguments pass
        // through in the order the base constructor takes them.
        super(ReportCategory.ANALYTICS,
                String.valueOf(reportType.getReportId()),
                reportType.name(),
                reportType.getName(),
                groupName,
                defaultChartType,
                supportedChartTypes,
                requiredParameters,
                false,
                defaultValues,
                restrictedOptions);
        // Both flags are boxed Booleans stored as given, with no null check, so the overrides
        // below can return null.
        this.allowsAllDevices = allowsAllDevices;
        this.allowsAllInterfaces = allowsAllInterfaces;
    }

    @Override
    public Boolean allowsAllDevices() {
        return allowsAllDevices;
    }

    @Override
    public Boolean allowsAllInterfaces() {
        return allowsAllInterfaces;
    }

    /**
     * There is no separate WAN flag, so this returns the all-devices value, and changing that
     * value changes both answers.
     */
    @Override
    public Boolean allowsAllWanDevices() {
        return allowsAllDevices;
    }

}
