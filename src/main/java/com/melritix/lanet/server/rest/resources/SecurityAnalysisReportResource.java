/*
 * Fixed description of the Security Analysis flow report, with the FLOW category, the analysis
 * group, aggregation as its only chart type, and static required parameters and defaults. Every
 * instance hands the same two static objects to AbstractReportResource, so nothing is configured
 * per instance. The device, interface and WAN flags are constants, not derived from the
 * parameters.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.server.rest.flow.FlowRestReportType;
import com.melritix.lanet.server.rest.parameters.AggregationResponseType;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class SecurityAnalysisReportResource extends AbstractReportResource {

    /**
     * LinkedHashSet iterates in the order the parameters are added below.
     */
    private static final Set<QueryParameterType<?>> REQUIRED_PARAMETER_TYPES = new LinkedHashSet<>();

    private static final DefaultParameterValueContainer DEFAULT_VALUES = new DefaultParameterValueContainer();

    static {
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.START_DATE);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.END_DATE);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.DISPLAY_FILTER);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.FLOW_DIRECTION);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.EXECUTION_TYPE);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.FLEX_SEARCH);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION);

        DEFAULT_VALUES.putValue(QueryParameterType.FLOW_DIRECTION, "Inbound and Outbound Combined");
        DEFAULT_VALUES.putValue(QueryParameterType.FLEX_SEARCH, "");
        // RESULTS_VIEW gets a default even though it is not added to the required set above.
        DEFAULT_VALUES.putValue(QueryParameterType.RESULTS_VIEW, AggregationResponseType.DETAILED);
        DEFAULT_VALUES.putValue(QueryParameterType.EXECUTION_TYPE, ChartType.AGGREGATION);
        // The default display filter is created once here and shared by every instance.
        DEFAULT_VALUES.putValue(QueryParameterType.DISPLAY_FILTER, NFDisplayFilter.newInstance("No Display Filtering"));
        DEFAULT_VALUES.putValue(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION, false);
    }

    public SecurityAnalysisReportResource() {
        super(
                ReportCategory.FLOW,
                FlowRestReportType.SECURITY_ANALYSIS.getReportIdString(),
                ReportTypeDto.SECURITY_ANALYSIS.toString(),
                "Security Analysis",
                ReportGroup.ANALYSIS.getDisplayName(),
                ChartType.AGGREGATION,
                Collections.singletonList(ChartType.AGGREGATION),
                REQUIRED_PARAMETER_TYPES,
                false,
                DEFAULT_VALUES,
                new ParameterOptionsContainer()
        );
    }

    /**
     * Constant regardless of parameters; DEVICE_SERIAL is not among this report's required
     * parameters.
     */
    @Override
    public Boolean allowsAllDevices() {
        return true;
    }

    @Override
    public Boolean allowsAllWanDevices() {
        // Indicates whether the report can accept all WAN devices as input.

        return false;
    }

    @Override
    public Boolean allowsAllInterfaces() {
        return true;
    }
}
