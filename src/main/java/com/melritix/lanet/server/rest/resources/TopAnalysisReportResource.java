/*
 * Defines the fixed Top Analysis flow report. A static block runs once per class load and builds
 * the ordered set of required query parameters, their default values and the allowed options for
 * flow type and result limit. Every instance passes these same container objects to
 * AbstractReportResource. The report supports only aggregation charts, refuses all-devices and
 * all-WAN-devices selection, and accepts all interfaces.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.server.rest.flow.FlowRestReportType;
import com.melritix.lanet.server.rest.parameters.AggregationResponseType;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.parameters.TopAnalysisLimitParameter;
import com.melritix.lanet.server.rest.parameters.converters.FlowTechnologyTypeConverter;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TopAnalysisReportResource extends AbstractReportResource {
    /**
     * LinkedHashSet keeps the order in which the static block adds the parameter types.
     */
    private static final Set<QueryParameterType<?>> REQUIRED_PARAMETER_TYPES = new LinkedHashSet<>();
    private static final DefaultParameterValueContainer DEFAULT_VALUES = new DefaultParameterValueContainer();
    private static final ParameterOptionsContainer PARAMETER_OPTIONS_CONTAINER;

    static {
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.START_DATE);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.END_DATE);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.DEVICE_SERIAL);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.DEVICE_INTERFACE);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.DISPLAY_FILTER);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.FLOW_DIRECTION);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.FLOW_TYPE);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.TOP_ANALYSIS_DISPLAY_TYPE);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.EXECUTION_TYPE);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.FLEX_SEARCH);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION);
        REQUIRED_PARAMETER_TYPES.add(QueryParameterType.TOP_ANALYSIS_LIMIT);

        // START_DATE, END_DATE and DEVICE_SERIAL get no default here, while RESULTS_VIEW gets one
        // although it is not in the required set.
        DEFAULT_VALUES.putValue(QueryParameterType.DEVICE_INTERFACE, "All Interfaces");
        DEFAULT_VALUES.putValue(QueryParameterType.FLOW_DIRECTION, "Inbound and Outbound Combined");
        DEFAULT_VALUES.putValue(QueryParameterType.FLEX_SEARCH, "");
        DEFAULT_VALUES.putValue(QueryParameterType.RESULTS_VIEW, AggregationResponseType.DETAILED);
        DEFAULT_VALUES.putValue(QueryParameterType.EXECUTION_TYPE, ChartType.AGGREGATION);
        DEFAULT_VALUES.putValue(QueryParameterType.DISPLAY_FILTER, NFDisplayFilter.newInstance("No Display Filtering"));
        DEFAULT_VALUES.putValue(QueryParameterType.FLOW_TYPE, FlowTechnologyType.NETFLOW);
        DEFAULT_VALUES.putValue(QueryParameterType.TOP_ANALYSIS_DISPLAY_TYPE, NFTopAnalysisDisplayType.SORTED);
        DEFAULT_VALUES.putValue(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION, false);
        // 5000 is the default limit; the allowed limits are those in
        // TopAnalysisLimitParameter.VALID_TOP_ANALYSIS_LIMITS, added below.
        DEFAULT_VALUES.putValue(QueryParameterType.TOP_ANALYSIS_LIMIT, 5000);

        FlowTechnologyTypeDefinition defaultFlowTechnologyTypeDefinition = FlowTechnologyType.NETFLOW.getDefinition();
        FlowTechnologyTypeConverter technologyTypeConverter = new FlowTechnologyTypeConverter();
        // Asks the converter for options with an empty preference list and the NetFlow definition
        // as the default, so the FLOW_TYPE options depend on what obtainDesiredOptions returns for
        // that case.
        List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = technologyTypeConverter.obtainDesiredOptions(Collections.emptyList(), defaultFlowTechnologyTypeDefinition);
        PARAMETER_OPTIONS_CONTAINER = new ParameterOptionsContainer();
        // Each returned definition adds its technology type as a FLOW_TYPE option, in list order.
        for (FlowTechnologyTypeDefinition technologyTypeOption : flowTechnologyTypeDefinitions) {
            PARAMETER_OPTIONS_CONTAINER.putValue(QueryParameterType.FLOW_TYPE, technologyTypeOption.getTechnologyType());
        }
        // ALL is added after the loop, following the individual technologies.
        PARAMETER_OPTIONS_CONTAINER.putValue(QueryParameterType.FLOW_TYPE, FlowTechnologyType.ALL);
        PARAMETER_OPTIONS_CONTAINER.putValues(QueryParameterType.TOP_ANALYSIS_LIMIT, TopAnalysisLimitParameter.VALID_TOP_ANALYSIS_LIMITS);
    }

    public TopAnalysisReportResource() {
        // The id comes from FlowRestReportType and the report base from
        // ReportTypeDto.TOP_ANALYSIS.toString(); AGGREGATION is both the default and the only
        // supported chart type.
        super(
                ReportCategory.FLOW, FlowRestReportType.TOP_ANALYSIS.getReportIdString(), ReportTypeDto.TOP_ANALYSIS.toString(),
                "Top Analysis", ReportGroup.ANALYSIS.getDisplayName(), ChartType.AGGREGATION,
                Collections.singletonList(ChartType.AGGREGATION), REQUIRED_PARAMETER_TYPES, false,
                DEFAULT_VALUES, PARAMETER_OPTIONS_CONTAINER);
    }

    /**
     * The all-devices and all-WAN-devices checks answer false, while the all-interfaces check
     * answers true.
     */
    @Override
    public Boolean allowsAllDevices() {
        return false;
    }

    @Override
    public Boolean allowsAllWanDevices() {
        return false;
    }

    @Override
    public Boolean allowsAllInterfaces() {
        return true;
    }
}
