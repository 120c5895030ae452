/*
 * Wraps a flow report's type, definition and NetFlow parameters as a REST report resource in the
 * FLOW category. The constructor passes the descriptive values to AbstractReportResource, with
 * reportTypeDto.toString() as the type string. It also derives the device and interface flags from
 * the required parameter set. The WAN-device flag is worked out on each call, partly from the
 * report definition.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.common.core.netflow.report.NetFlowReportParams;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.server.rest.parameters.DefaultParameterValueContainer;
import com.melritix.lanet.server.rest.parameters.ParameterOptionsContainer;
import com.melritix.lanet.server.rest.parameters.QueryParameterType;
import com.melritix.lanet.server.rest.reports.ReportCategory;

import java.util.List;
import java.util.Set;

public class FlowReportResource extends AbstractReportResource {

  private final ReportTypeDto reportTypeDto;
  private final ReportDefinition reportDefinition;
  private final NetFlowReportParams reportParams;
  private final Boolean allowsAllDevices;
  private final Boolean allowsAllInterfaces;

  public FlowReportResource(String id,
                            String name,
                            String group,
                            ReportTypeDto reportTypeDto,
                            ReportDefinition reportDefinition,
                            NetFlowReportParams reportParams,
                            ChartType defaultChartType,
                            List<ChartType> supportedChartTypes,
                            Set<QueryParameterType<?>> requiredParameters,
                            boolean isSavedReport,
                            DefaultParameterValueContainer defaultValues,
                            ParameterOptionsContainer parameterOptionsContainer) {
    // reportTypeDto and requiredParameters are both dereferenced here, so neither may be null.
    super(ReportCategory.FLOW, id, reportTypeDto.toString(), name, group, defaultChartType, supportedChartTypes, requiredParameters, isSavedReport, defaultValues, parameterOptionsContainer);

    // Whether or not to allow queries for all devices
    this.allowsAllDevices = (requiredParameters.contains(QueryParameterType.DEVICE_SERIAL)) ? true : null;
    // Whether or not to allow queries for all interfaces
    if (!requiredParameters.contains(QueryParameterType.DEVICE_INTERFACE)) {
      this.allowsAllInterfaces = null;
    } else if (allowsAllDevices != null && allowsAllDevices) {
      this.allowsAllInterfaces = true;
    } else {
      this.allowsAllInterfaces = true;
    }

    this.reportTypeDto = reportTypeDto;
    this.reportDefinition = reportDefinition;
    this.reportParams = reportParams;
  }

  public ReportTypeDto getReportTypeDto() {
    return this.reportTypeDto;
  }

  public ReportDefinition getReportDefinition() {
    return this.reportDefinition;
  }

  public NetFlowReportParams getReportParams() {
    return this.reportParams;
  }

  @Override
  public Boolean allowsAllDevices() {
    return this.allowsAllDevices;
  }

  @Override
  public Boolean allowsAllWanDevices() {
    // Reads the required set held by the superclass. Without DEVICE_SERIAL the result is null, as
    // in allowsAllDevices. With it, the result is whatever the report definition reports for all
    // WAN devices.
    if (!getRequiredParameters().contains(QueryParameterType.DEVICE_SERIAL)) {
      return null;
    }
    // Whether or not to allow queries for all wan devices
    return this.reportDefinition.isAllWanDevices();
  }

  @Override
  public Boolean allowsAllInterfaces() {
    return this.allowsAllInterfaces;
  }
}
