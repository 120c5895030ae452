/*
 * Defines the fixed Top WAN Applications flow report, built like the Top Analysis report but with
 * a smaller parameter set: dates, site, flex search and execution type. The site parameter
 * defaults to the all-sites entry, which is also its single option. The report supports only
 * aggregation charts and answers null to all three allow-all checks.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.server.rest.flow.FlowRestReportType;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class TopWanApplicationsReportResource extends AbstractReportResource {
    private static final Set<QueryParameterType<?>> REQUIRED_PARAMETER_TYPES = new LinkedHashSet<>();
    private static final DefaultParameterValueContainer DEFAULT_VALUES = new DefaultParameterValueContainer();
    private static final ParameterOptionsContainer PARAMETER_OPTIONS_CONTAINER;

    static {
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.START_DATE);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.END_DATE);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.SITE);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.FLEX_SEARCH);
        // START_DATE, END_DATE and FLEX_SEARCH get no default value here.
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.EXECUTION_TYPE);

        DEFAULT_VALUES.putValue(QueryParameterType.SITE, "All Sites (All Devices)");
        DEFAULT_VALUES.putValue(QueryParameterType.EXECUTION_TYPE, ChartType.AGGREGATION);

        PARAMETER_OPTIONS_CONTAINER = new ParameterOptionsContainer();
        PARAMETER_OPTIONS_CONTAINER.putValue(QueryParameterType.SITE, "All Sites (All Devices)");
    }

    public TopWanApplicationsReportResource() {
        super(
                ReportCategory.FLOW, FlowRestReportType.TOP_WAN_APPLICATIONS.getReportIdString(), ReportTypeDto.TOP_WAN_APPLICATION.name(),
                "Top WAN Applications", ReportGroup.WAN.getDisplayName(), ChartType.AGGREGATION,
                Collections.singletonList(ChartType.AGGREGATION), REQUIRED_PARAMETER_TYPES, false,
                DEFAULT_VALUES, PARAMETER_OPTIONS_CONTAINER);
    }

    /**
     * Returns null rather than true or false, so callers must check before unboxing, because
     * unboxing null to boolean throws NullPointerException.
     */
    @Override
    public Boolean allowsAllDevices() {
        return null;
    }

    @Override
    public Boolean allowsAllInterfaces() {
        return null;
    }

    @Override
    public Boolean allowsAllWanDevices() {
        return null;
    }
}
