/*
 * Declares the Medianet flow path analysis report for the REST layer. When the class loads, a
 * static block fills a required-parameter set, a default-value container and a FLOW_TYPE option
 * container. The constructor then hands these shared objects, with the report's ids, names and DEV
 * group, to AbstractReportResource. AGGREGATION is the only chart type, and the device, interface
 * and WAN-device overrides each return null.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.netflow.report.ChartType;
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
import com.melritix.lanet.server.rest.parameters.converters.FlowTechnologyTypeConverter;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FlowPathAnalysisMedianetReportResource extends AbstractReportResource {

  /**
   * Insertion order is kept, so the parameters stay in the order of the add calls below.
   */
  private static final Set<QueryParameterType<?>> REQUIRED_PARAMETER_TYPES = new LinkedHashSet<>();
  /**
   * One instance is shared by all report objects of this class, so any mutation is seen by all of
   * them.
   */
  private static final DefaultParameterValueContainer DEFAULT_VALUES;
  private static final ParameterOptionsContainer PARAMETER_OPTIONS_CONTAINER;

  static {
    // Required Parameters
    REQUIRED_PARAMETER_TYPES.add(QueryParameterType.START_DATE);
    REQUIRED_PARAMETER_TYPES.add(QueryParameterType.END_DATE);
    REQUIRED_PARAMETER_TYPES.add(QueryParameterType.DISPLAY_FILTER);
    REQUIRED_PARAMETER_TYPES.add(QueryParameterType.FLOW_DIRECTION);
    REQUIRED_PARAMETER_TYPES.add(QueryParameterType.FLOW_TYPE);
    REQUIRED_PARAMETER_TYPES.add(QueryParameterType.EXECUTION_TYPE);
    REQUIRED_PARAMETER_TYPES.add(QueryParameterType.FLEX_SEARCH);
    REQUIRED_PARAMETER_TYPES.add(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION);

    // Default Parameter Values
    DEFAULT_VALUES = new DefaultParameterValueContainer();
    DEFAULT_VALUES.putValue(QueryParameterType.FLOW_DIRECTION, "Inbound and Outbound Combined");
    DEFAULT_VALUES.putValue(QueryParameterType.FLEX_SEARCH, "");
    // RESULTS_VIEW has a default value but is not listed among the required parameters.
    DEFAULT_VALUES.putValue(QueryParameterType.RESULTS_VIEW, AggregationResponseType.DETAILED);
    DEFAULT_VALUES.putValue(QueryParameterType.EXECUTION_TYPE, ChartType.AGGREGATION);
    DEFAULT_VALUES.putValue(QueryParameterType.DISPLAY_FILTER, NFDisplayFilter.newInstance("No Display Filtering"));
    // MEDIANET is the default FLOW_TYPE, and its definition also drives the option list built
    // below.
    DEFAULT_VALUES.putValue(QueryParameterType.FLOW_TYPE, FlowTechnologyType.MEDIANET);
    DEFAULT_VALUES.putValue(QueryParameterType.SHOULD_WAIT_FOR_DNS_RESOLUTION, false);

    // Parameter Options
    FlowTechnologyTypeDefinition defaultFlowTechnologyTypeDefinition = FlowTechnologyType.MEDIANET.getDefinition();
    FlowTechnologyTypeConverter technologyTypeConverter = new FlowTechnologyTypeConverter();
    // The first argument is an empty list, so the options come only from the converter and the
    // MEDIANET definition.
    List<FlowTechnologyTypeDefinition> flowTechnologyTypeDefinitions = technologyTypeConverter.obtainDesiredOptions(Collections.emptyList(), defaultFlowTechnologyTypeDefinition);
    PARAMETER_OPTIONS_CONTAINER = new ParameterOptionsContainer();
    // Each returned definition contributes its technology type as one allowed FLOW_TYPE value.
    for (FlowTechnologyTypeDefinition technologyTypeOption : flowTechnologyTypeDefinitions) {
      PARAMETER_OPTIONS_CONTAINER.putValue(QueryParameterType.FLOW_TYPE, technologyTypeOption.getTechnologyType());
    }
  }

  public FlowPathAnalysisMedianetReportResource() {
    // AGGREGATION is passed as both the default chart and the sole supported chart, consistent
    // with the EXECUTION_TYPE default. false takes the isSavedReport position used by
    // FlowReportResource.
    super(ReportCategory.FLOW,
            FlowRestReportType.FLOW_PATH_ANALYSIS_MEDIANET.getReportIdString(),
            ReportTypeDto.FLOW_PATH_ANALYSIS_MEDIANET.toString(),
            ReportTypeDto.FLOW_PATH_ANALYSIS_MEDIANET.getDisplayName(),
            ReportGroup.DEV.getDisplayName(),
            ChartType.AGGREGATION,
            Collections.singletonList(ChartType.AGGREGATION),
            REQUIRED_PARAMETER_TYPES,
            false,
            DEFAULT_VALUES,
            PARAMETER_OPTIONS_CONTAINER
    );
  }

  /**
   * Null is what FlowReportResource returns when DEVICE_SERIAL is not required, and it is absent
   * from this required set.
   */
  @Override
  public Boolean allowsAllDevices() {
    // We don't allow querying for all devices for the Medianet reports
    return null;
  }

  /**
   * Null, as FlowReportResource gives when DEVICE_INTERFACE is not required. It is absent here.
   */
  @Override
  public Boolean allowsAllInterfaces() {
    // We don't allow querying for all interfaces for the Medianet reports
    return null;
  }

  /**
   * Null also matches FlowReportResource's WAN-device result when DEVICE_SERIAL is not required.
   */
  @Override
  public Boolean allowsAllWanDevices() {
    // We don't allow querying for all wan devices for the Medianet reports
    return null;
  }
}
