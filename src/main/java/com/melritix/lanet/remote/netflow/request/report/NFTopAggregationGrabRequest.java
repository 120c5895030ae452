/*
 * Carries the inputs of one top-N flow aggregation report: the report definition and type, the
 * time window, bin duration, flow technologies, interface and direction, business hours, device
 * lists for system, interface-map and WAN queries, a top-result count and an optional application
 * path filter. Four constructors form a chain. The shorter ones supply defaults
 * (DEFAULT_TOP_RETURN_SIZE, empty extra device lists, classification UNKNOWN, no
 * OtherAggregationInfo, no DNS wait) and end in the full constructor, which runs its checks and
 * stores the values. Collections are held as immutable types and the interface-map setter does
 * nothing, so the list contents stay as they were at construction. The direction is still resolved
 * against the report definition at each read.
 */
package com.melritix.lanet.remote.netflow.request.report;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded.OtherAggregationInfo;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.reporting.ClassifiedReportJob;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NFTopAggregationGrabRequest extends NFReportGrabRequest implements NFAggregationReportGrabRequest, ClassifiedReportJob {
  /**
   * Count used by the constructors that take no numberOfTopResults argument; getNumberOfTopResults
   * returns 1000 for requests built through them.
   */
  public static final int DEFAULT_TOP_RETURN_SIZE = 1000;

  private final ReportTypeDto reportType;
  private final ReportDefinition reportDefinition;
  private final ImmutableSet<FlowTechnologyType> flowTechnologyTypes;
  private final DeviceInfoRequestParameters deviceInfoRequestParameters;
  /**
   * Held as an ImmutableList, unlike the time-series request, which keeps a mutable list; the
   * getter hands out this same object.
   */
  private final ImmutableList<HistoricalDeviceInfo2> devicesForSystemQuery;
  /**
   * Only the full constructor supplies its contents; the shorter constructors give it an empty
   * list, and the setter leaves it unchanged.
   */
  private final ImmutableList<HistoricalDeviceInfo2> devicesForAllInterfaceMap;
  private final List<DeviceSerial> devicesWithWan;
  private final List<DeviceSerial> devicesForAllWanInterfaceMap;
  private final long startTime;
  private final long endTime;
  private final FlowBinDuration flowBinDuration;
  private final BusinessHoursRange businessHoursRange;
  private final OtherAggregationInfo otherAggregationInfo;
  private final TotalDataSortBy totalDataSortBy;
  private final int numberOfTopResults;
  private final String interfaceName;
  private final String directionType;
  private final String flexSearchString;
  /**
   * Null unless supplied through the second or the full constructor.
   */
  private final Filter applicationPathFilter;
  private final ReportExecutionClassification classification;
  private final boolean shouldWaitForDnsResolution;

  /**
   * Shortest form: passes DEFAULT_TOP_RETURN_SIZE and a null application path filter to the next
   * constructor, which adds the remaining defaults. The parameter order differs from
   * NFTimeSeriesGrabRequest: reportType comes before reportDefinition, and displayFilter follows
   * totalDataSortBy.
   */
  public NFTopAggregationGrabRequest(final Object source,
                                     final NFCommands commandType,
                                     final ReportTypeDto reportType,
                                     final ReportDefinition reportDefinition,
                                     final Set<FlowTechnologyType> flowTechnologyTypes,
                                     final DeviceInfoRequestParameters deviceInfoRequestParameters,
                                     final List<HistoricalDeviceInfo2> devicesForSystemQuery,
                                     final long startTime,
                                     final long endTime,
                                     final FlowBinDuration flowBinDuration,
                                     final BusinessHoursRange businessHoursRange,
                                     final TotalDataSortBy totalDataSortBy,
                                     final NFDisplayFilter displayFilter,
                                     final String interfaceName,
                                     final String directionType,
                                     final String flexSearchString) {
    this(source, commandType, reportType, reportDefinition, flowTechnologyTypes, deviceInfoRequestParameters,
      devicesForSystemQuery, startTime, endTime, flowBinDuration, businessHoursRange, totalDataSortBy, DEFAULT_TOP_RETURN_SIZE,
      displayFilter, interfaceName, directionType, flexSearchString, null);
  }

  public NFTopAggregationGrabRequest(final Object source,
                                     final NFCommands commandType,
                                     final ReportTypeDto reportType,
                                     final ReportDefinition reportDefinition,
                                     final Set<FlowTechnologyType> flowTechnologyTypes,
                                     final DeviceInfoRequestParameters deviceInfoRequestParameters,
                                     final List<HistoricalDeviceInfo2> devicesForSystemQuery,
                                     final long startTime,
                                     final long endTime,
                                     final FlowBinDuration flowBinDuration,
                                     final BusinessHoursRange businessHoursRange,
                                     final TotalDataSortBy totalDataSortBy,
                                     final int numberOfTopResults,
                                     final NFDisplayFilter displayFilter,
                                     final String interfaceName,
                                     final String directionType,
                                     final String flexSearchString,
                                     final Filter applicationPathFilter) {
    // Fresh empty ArrayLists fill the three extra device lists, so the null checks on
    // devicesWithWan and devicesForAllWanInterfaceMap pass and isSystemQuery depends only on
    // devicesForSystemQuery. The classification becomes UNKNOWN, OtherAggregationInfo null and the
    // DNS wait false.
    this(source, commandType, reportType, reportDefinition, flowTechnologyTypes, deviceInfoRequestParameters,
      devicesForSystemQuery, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), startTime, endTime, flowBinDuration,
      businessHoursRange, totalDataSortBy, numberOfTopResults, displayFilter, interfaceName, directionType, flexSearchString,
      applicationPathFilter, ReportExecutionClassification.UNKNOWN, null, false);
  }


  /**
   * Like the shortest form, but keeps the caller's classification. It still uses
   * DEFAULT_TOP_RETURN_SIZE, a null application path filter and empty extra device lists; it
   * differs from the first constructor only by that trailing parameter.
   */
  public NFTopAggregationGrabRequest(final Object source,
                                     final NFCommands commandType,
                                     final ReportTypeDto reportType,
                                     final ReportDefinition reportDefinition,
                                     final Set<FlowTechnologyType> flowTechnologyTypes,
                                     final DeviceInfoRequestParameters deviceInfoRequestParameters,
                                     final List<HistoricalDeviceInfo2> devicesForSystemQuery,
                                     final long startTime,
                                     final long endTime,
                                     final FlowBinDuration flowBinDuration,
                                     final BusinessHoursRange businessHoursRange,
                                     final TotalDataSortBy totalDataSortBy,
                                     final NFDisplayFilter displayFilter,
                                     final String interfaceName,
                                     final String directionType,
                                     final String flexSearchString,
                                     final ReportExecutionClassification classification) {
    this(source, commandType, reportType, reportDefinition, flowTechnologyTypes, deviceInfoRequestParameters,
      devicesForSystemQuery, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), startTime, endTime, flowBinDuration,
      businessHoursRange, totalDataSortBy, DEFAULT_TOP_RETURN_SIZE, displayFilter, interfaceName, directionType, flexSearchString,
      null, classification, null, false);
  }

  /**
   * Full constructor; every other constructor ends here. The super call comes first, then the
   * checks, then the assignments, so a failing check stops before any field of this class is set.
   */
  public NFTopAggregationGrabRequest(final Object source,
                                     final NFCommands commandType,
                                     final ReportTypeDto reportType,
                                     final ReportDefinition reportDefinition,
                                     final Set<FlowTechnologyType> flowTechnologyTypes,
                                     final DeviceInfoRequestParameters deviceInfoRequestParameters,
                                     final List<HistoricalDeviceInfo2> devicesForSystemQuery,
                                     final List<HistoricalDeviceInfo2> devicesForAllInterfaceMap,
                                     final List<DeviceSerial> devicesWithWan,
                                     final List<DeviceSerial> devicesForAllWanInterfaceMap,
                                     final long startTime,
                                     final long endTime,
                                     final FlowBinDuration flowBinDuration,
                                     final BusinessHoursRange businessHoursRange,
                                     final TotalDataSortBy totalDataSortBy,
                                     final int numberOfTopResults,
                                     final NFDisplayFilter displayFilter,
                                     final String interfaceName,
                                     final String directionType,
                                     final String flexSearchString,
                                     final Filter applicationPathFilter,
                                     final ReportExecutionClassification classification,
                                     final OtherAggregationInfo otherAggregationInfo,
                                     final boolean shouldWaitForDnsResolution) {
    super(source, commandType, displayFilter, deviceInfoRequestParameters, startTime, endTime);

    // devicesForAllInterfaceMap, flexSearchString, applicationPathFilter and otherAggregationInfo
    // are not checked. The shorter constructors pass null for the last two.
    ValidationUtils.checkNull(reportType);
    ValidationUtils.checkNull(reportDefinition);
    ValidationUtils.checkEmptyCollection(flowTechnologyTypes);
    ValidationUtils.checkNull(deviceInfoRequestParameters);
    ValidationUtils.checkNull(devicesForSystemQuery);
    ValidationUtils.checkNull(devicesWithWan);
    ValidationUtils.checkNull(devicesForAllWanInterfaceMap);
    ValidationUtils.checkNegative(startTime);
    ValidationUtils.checkNegative(endTime);
    ValidationUtils.checkNull(flowBinDuration);
    ValidationUtils.checkNull(businessHoursRange);
    ValidationUtils.checkNull(totalDataSortBy);
    // The count goes through checkNegative like the timestamps; no upper bound is applied here.
    ValidationUtils.checkNegative(numberOfTopResults);
    ValidationUtils.checkNull(interfaceName);
    ValidationUtils.checkNull(directionType);
    ValidationUtils.checkNull(classification);

    this.reportType = reportType;
    this.reportDefinition = reportDefinition;
    this.deviceInfoRequestParameters = deviceInfoRequestParameters;
    // Each collection goes through CollectionUtils, so the stored fields are immutable types, and
    // the getters return them directly.
    this.flowTechnologyTypes = CollectionUtils.toImmutableSet(flowTechnologyTypes);
    this.devicesForSystemQuery = CollectionUtils.toImmutableList(devicesForSystemQuery);
    this.devicesForAllInterfaceMap = CollectionUtils.toImmutableList(devicesForAllInterfaceMap);
    this.devicesWithWan = CollectionUtils.toImmutableList(devicesWithWan);
    this.devicesForAllWanInterfaceMap = CollectionUtils.toImmutableList(devicesForAllWanInterfaceMap);
    this.startTime = startTime;
    this.endTime = endTime;
    this.flowBinDuration = flowBinDuration;
    this.businessHoursRange = businessHoursRange;
    this.otherAggregationInfo = otherAggregationInfo;
    this.totalDataSortBy = totalDataSortBy;
    this.numberOfTopResults = numberOfTopResults;
    this.interfaceName = interfaceName;
    this.directionType = directionType;
    this.flexSearchString = flexSearchString;
    this.applicationPathFilter = applicationPathFilter;
    this.classification = classification;
    this.shouldWaitForDnsResolution = shouldWaitForDnsResolution;
  }

  @Override
  public ReportTypeDto getReportType() {
    return this.reportType;
  }

  @Override
  public ReportDefinition getReportDefinition() {
    return this.reportDefinition;
  }

  @Override
  public DeviceSerial getDeviceSerial() {
    return this.deviceInfoRequestParameters.getDeviceSerial();
  }

  @Override
  public List<HistoricalDeviceInfo2> getDevicesForSystemQuery() {
    return this.devicesForSystemQuery;
  }

  @Override
  public List<HistoricalDeviceInfo2> getDevicesForAllInterfaceMap() {
    return this.devicesForAllInterfaceMap;
  }

  /**
   * The interface-map list is fixed at construction, so calls here change nothing.
   * getDevicesForAllInterfaceMap keeps returning the constructor's list, which is empty for the
   * shorter constructors. In NFTimeSeriesGrabRequest, the setter replaces the list instead.
   */
  @Override
  public void setDevicesForAllInterfaceMap(List<HistoricalDeviceInfo2> devicesForAllInterfaceMap) {
    // Do nothing
  }

  @Override
  public boolean isSystemQuery() {
    // True when system-query devices or WAN devices exist. Through the shorter constructors the
    // WAN list is empty, so only devicesForSystemQuery decides.
    return !devicesForSystemQuery.isEmpty() || !devicesWithWan.isEmpty();
  }

  @Override
  public Set<FlowTechnologyType> getFlowTechnologyTypes() {
    return this.flowTechnologyTypes;
  }

  @Override
  public long getStartTime() {
    return this.startTime;
  }

  @Override
  public long getEndTime() {
    return this.endTime;
  }

  @Override
  public FlowBinDuration getFlowBinDuration() {
    return this.flowBinDuration;
  }

  @Override
  public BusinessHoursRange getBusinessHoursRange() {
    return this.businessHoursRange;
  }

  @Override
  public OtherAggregationInfo getOtherAggregationInfo() {
    return otherAggregationInfo;
  }

  @Override
  public TotalDataSortBy getTotalDataSortBy() {
    return this.totalDataSortBy;
  }

  @Override
  public int getNumberOfTopResults() {
    // 1000 unless the second or the full constructor supplied a count.
    return this.numberOfTopResults;
  }

  @Override
  public String getFlexSearchString() {
    return this.flexSearchString;
  }

  @Override
  public String getInterfaceName() {
    return this.interfaceName;
  }

  @Override
  public String getDirectionType() {
    // If report does not direction choice and has a default direction, always use the default one (even if UI does not specify it or specifies a different one)
    if (!this.reportDefinition.useDataDirection() && this.reportDefinition.getDefaultDataDirection() != null) {
      return this.reportDefinition.getDefaultDataDirection().getDisplayString();
    }

    // Reached when the report allows a direction choice or lacks a default; returns directionType
    // as passed, which the constructor checked for null.
    return this.directionType;
  }

  @Override
  public Filter getAppilcationPathFilter() {
    // Null for requests built through the first and third constructors.
    return this.applicationPathFilter;
  }

  @Override
  public List<DeviceSerial> getDevicesForAllWan() {
    // Exposes the WAN list under the interface name getDevicesForAllWan; it is empty unless the
    // full constructor supplied entries.
    return devicesWithWan;
  }

  @Override
  public ReportExecutionClassification getClassification() {
    // UNKNOWN when built through the first two constructors.
    return classification;
  }

  @Override
  public List<DeviceSerial> getDevicesForAllWanInterfaceMap() {
    return devicesForAllWanInterfaceMap;
  }

  @Override
  public boolean shouldWaitForDnsResolution() {
    // Only the full constructor can set this to true; every other constructor passes false.
    return shouldWaitForDnsResolution;
  }
}
