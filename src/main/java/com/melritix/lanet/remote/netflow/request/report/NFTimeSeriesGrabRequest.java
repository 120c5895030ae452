/*
 * Carries the inputs of one time-series flow report: the report definition and type, the time
 * window, bin duration, flow technologies, interface and direction, business hours, and the device
 * lists for system-wide and WAN queries. The shorter constructor fills in defaults and hands off
 * to the full one, which runs its argument checks and then stores the values. Getters serve the
 * NFAggregationReportGrabRequest and ClassifiedReportJob contracts, and the direction is resolved
 * against the report definition each time it is read. The interface-map device list starts empty
 * and only its setter fills it, so reads before that call see an empty list. Unlike the
 * top-aggregation request, it reports no top-result count and no application path filter.
 */
package com.melritix.lanet.remote.netflow.request.report;

import com.melritix.commons.collection.CollectionUtils;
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
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NFTimeSeriesGrabRequest extends NFReportGrabRequest implements NFAggregationReportGrabRequest, ClassifiedReportJob {

  private final ReportTypeDto reportType;
  private final ReportDefinition reportDefinition;
  /**
   * Mutable list filled from the constructor argument; the getter returns this list itself, not a
   * copy.
   */
  private final List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();
  /**
   * Starts empty; only setDevicesForAllInterfaceMap fills it, replacing whatever it held before.
   */
  private final List<HistoricalDeviceInfo2> devicesForAllInterfaceMap = new ArrayList<>();
  /**
   * Only this list and devicesForSystemQuery decide isSystemQuery; it is stored through
   * CollectionUtils.toImmutableList.
   */
  private final List<DeviceSerial> devicesWithWan;
  private final List<DeviceSerial> devicesForAllWanInterfaceMap;
  private final DeviceInfoRequestParameters deviceInfoRequestParameters;
  private final Set<FlowTechnologyType> flowTechnologyTypes;
  /**
   * Both timestamps pass checkNegative in the constructor; no check in this class compares the
   * start with the end.
   */
  private final long startTime;
  private final long endTime;
  /**
   * Set from the constructor argument named ignoreTimeRangeThresholdForLongTermStore.
   */
  private final boolean ignoreLongTermStoreDurationThreshold;
  private final FlowBinDuration flowBinDuration;
  private final BusinessHoursRange businessHoursRange;
  private final OtherAggregationInfo otherAggregationInfo;
  private final TotalDataSortBy totalDataSortBy;
  /**
   * Set from the constructor argument named interfaceType.
   */
  private final String interfaceName;
  private final String directionType;
  private final String flexSearchString;
  private final ReportExecutionClassification classification;
  /**
   * False unless the full constructor is called with true.
   */
  private final boolean shouldWaitForDnsResolution;

  /**
   * Shorter form: delegates with classification UNKNOWN, a null OtherAggregationInfo and
   * shouldWaitForDnsResolution false, so getOtherAggregationInfo returns null for requests built
   * this way.
   */
  public NFTimeSeriesGrabRequest(final Object source,
                                 final NFCommands commandType,
                                 final ReportDefinition reportDefinition,
                                 final NFDisplayFilter displayFilter,
                                 final Set<FlowTechnologyType> flowTechnologyTypes,
                                 final DeviceInfoRequestParameters deviceInfoRequestParameters,
                                 final long startTime,
                                 final long endTime,
                                 final boolean ignoreTimeRangeThresholdForLongTermStore,
                                 final FlowBinDuration flowBinDuration,
                                 final ReportTypeDto reportType,
                                 final TotalDataSortBy totalDataSortBy,
                                 final String interfaceType,
                                 final String directionType,
                                 final String flexSearchString,
                                 final List<HistoricalDeviceInfo2> devicesForSystemQuery,
                                 final BusinessHoursRange businessHoursRange,
                                 final List<DeviceSerial> devicesWithWan,
                                 final List<DeviceSerial> devicesForAllWanInterfaceMap) {
    this(source,
      commandType,
      reportDefinition,
      displayFilter,
      flowTechnologyTypes,
      deviceInfoRequestParameters,
      startTime,
      endTime,
      ignoreTimeRangeThresholdForLongTermStore,
      flowBinDuration,
      reportType,
      totalDataSortBy,
      interfaceType,
      directionType,
      flexSearchString,
      devicesForSystemQuery,
      businessHoursRange,
      ReportExecutionClassification.UNKNOWN,
      devicesWithWan,
      devicesForAllWanInterfaceMap,
      null,
      false);
  }

  /**
   * Full constructor; the shorter one also ends here. Java requires the super call first, so the
   * superclass receives the command, display filter, device parameters and time window before this
   * class runs any check.
   */
  public NFTimeSeriesGrabRequest(final Object source,
                                 final NFCommands commandType,
                                 final ReportDefinition reportDefinition,
                                 final NFDisplayFilter displayFilter,
                                 final Set<FlowTechnologyType> flowTechnologyTypes,
                                 final DeviceInfoRequestParameters deviceInfoRequestParameters,
                                 final long startTime,
                                 final long endTime,
                                 final boolean ignoreTimeRangeThresholdForLongTermStore,
                                 final FlowBinDuration flowBinDuration,
                                 final ReportTypeDto reportType,
                                 final TotalDataSortBy totalDataSortBy,
                                 final String interfaceType,
                                 final String directionType,
                                 final String flexSearchString,
                                 final List<HistoricalDeviceInfo2> devicesForSystemQuery,
                                 final BusinessHoursRange businessHoursRange,
                                 final ReportExecutionClassification classification,
                                 final List<DeviceSerial> devicesWithWan,
                                 final List<DeviceSerial> devicesForAllWanInterfaceMap,
                                 final OtherAggregationInfo otherAggregationInfo,
                                 final boolean shouldWaitForDnsResolution) {
    super(source, commandType, displayFilter, deviceInfoRequestParameters, startTime, endTime);

    // Every check runs before any field is assigned. flexSearchString and otherAggregationInfo are
    // not checked and may be null; the shorter constructor passes null for the latter.
    ValidationUtils.checkNull(commandType);
    ValidationUtils.checkNull(reportDefinition);
    // The technology set goes through checkEmptyCollection rather than checkNull.
    ValidationUtils.checkEmptyCollection(flowTechnologyTypes);
    ValidationUtils.checkNull(deviceInfoRequestParameters);
    ValidationUtils.checkNegative(startTime);
    ValidationUtils.checkNegative(endTime);
    ValidationUtils.checkNull(flowBinDuration);
    ValidationUtils.checkNull(reportType);
    ValidationUtils.checkNull(totalDataSortBy);
    ValidationUtils.checkNull(interfaceType);
    ValidationUtils.checkNull(directionType);
    ValidationUtils.checkNull(devicesForSystemQuery);
    ValidationUtils.checkNull(businessHoursRange);
    ValidationUtils.checkNull(classification);

    this.reportDefinition = reportDefinition;
    this.deviceInfoRequestParameters = deviceInfoRequestParameters;

    this.startTime = startTime;
    this.endTime = endTime;
    this.reportType = reportType;
    // Copying into a LinkedHashSet keeps the caller's iteration order and separates the field from
    // later changes to the argument; the unmodifiable wrapper makes the getter's result read-only.
    this.flowTechnologyTypes = Collections.unmodifiableSet(new LinkedHashSet<FlowTechnologyType>(flowTechnologyTypes));
    this.totalDataSortBy = totalDataSortBy;
    this.interfaceName = interfaceType;
    this.directionType = directionType;
    this.flexSearchString = flexSearchString;
    // addAll copies the elements, so later changes to the caller's list do not reach this request.
    this.devicesForSystemQuery.addAll(devicesForSystemQuery);
    this.ignoreLongTermStoreDurationThreshold = ignoreTimeRangeThresholdForLongTermStore;
    this.flowBinDuration = flowBinDuration;
    this.businessHoursRange = businessHoursRange;
    this.classification = classification;
    this.devicesWithWan = CollectionUtils.toImmutableList(devicesWithWan);
    this.devicesForAllWanInterfaceMap = CollectionUtils.toImmutableList(devicesForAllWanInterfaceMap);
    this.otherAggregationInfo = otherAggregationInfo;
    this.shouldWaitForDnsResolution = shouldWaitForDnsResolution;
  }

  @Override
  public ReportDefinition getReportDefinition() {
    return this.reportDefinition;
  }

  @Override
  public DeviceSerial getDeviceSerial() {
    // The constructor checks that deviceInfoRequestParameters is not null, so this delegation
    // needs no guard.
    return this.deviceInfoRequestParameters.getDeviceSerial();
  }

  @Override
  public DeviceInfoRequestParameters getDeviceInfoRequestParameters() {
    return deviceInfoRequestParameters;
  }

  @Override
  public List<HistoricalDeviceInfo2> getDevicesForSystemQuery() {
    // Returns the internal mutable list; anything added or removed through it changes
    // isSystemQuery.
    return devicesForSystemQuery;
  }

  @Override
  public boolean isSystemQuery() {
    // True when either device list has entries. For example, an empty system-query list plus one
    // WAN serial still counts as a system query; only two empty lists give false.
    return !devicesForSystemQuery.isEmpty() || !devicesWithWan.isEmpty();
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
  public Set<FlowTechnologyType> getFlowTechnologyTypes() {
    return this.flowTechnologyTypes;
  }

  @Override
  public ReportTypeDto getReportType() {
    return this.reportType;
  }

  @Override
  public TotalDataSortBy getTotalDataSortBy() {
    return this.totalDataSortBy;
  }

  @Override
  public int getNumberOfTopResults() {
    // Always 0 here, while NFTopAggregationGrabRequest returns its stored count.
    return 0;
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

    // Reached when the report allows a direction choice or has no default direction; the stored
    // directionType is returned exactly as it was given.
    return this.directionType;
  }

  @Override
  public String getFlexSearchString() {
    return this.flexSearchString;
  }

  @Override
  public List<HistoricalDeviceInfo2> getDevicesForAllInterfaceMap() {
    return devicesForAllInterfaceMap;
  }

  @Override
  public void setDevicesForAllInterfaceMap(final List<HistoricalDeviceInfo2> devicesForAllInterfaceMap) {
    // Clearing before adding makes this a full replacement. If the argument is the list returned
    // by getDevicesForAllInterfaceMap, the clear empties it first and nothing is added back.
    this.devicesForAllInterfaceMap.clear();
    this.devicesForAllInterfaceMap.addAll(devicesForAllInterfaceMap);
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
  public Filter getAppilcationPathFilter() {
    // Always null; this request type stores no application path filter.
    return null;
  }

  @Override
  public List<DeviceSerial> getDevicesForAllWan() {
    // Exposes the WAN device list under the interface name getDevicesForAllWan.
    return devicesWithWan;
  }

  @Override
  public List<DeviceSerial> getDevicesForAllWanInterfaceMap() {
    return this.devicesForAllWanInterfaceMap;
  }

  @Override
  public ReportExecutionClassification getClassification() {
    // UNKNOWN when built through the shorter constructor.
    return this.classification;
  }

  @Override
  public boolean shouldWaitForDnsResolution() {
    return shouldWaitForDnsResolution;
  }
}
