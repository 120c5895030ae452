/*
 * Carries all parameters of a flow grab: display filter, search string, device parameters, set
 * value, query time, poll interval and type, flow source and technology types. The shorter
 * constructor fills in a default set value and poll interval type and passes everything to the
 * full constructor, which runs the validation helpers and then stores the values. Every getter
 * returns a stored field, except getDeviceSerial, which reads the serial from the device
 * parameters.
 */
package com.melritix.lanet.remote.netflow.request;

import static com.melritix.commons.util.ValidationUtils.checkNegative;
import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFPollIntervals;
import com.melritix.lanet.commons.core.netflow.NFlowSetValue;
import com.melritix.lanet.commons.core.netflow.NetFlowSource;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;

import java.util.Set;

public class NFGrabRequest extends NFRequest {

  private final NFDisplayFilter displayFilter;
  private final DeviceInfoRequestParameters deviceInfoRequestParameters;

  private final long queryTime;
  private final NFlowSetValue nFlowSetValue;
  private final long pollInterval;
  private final NFPollIntervals pollIntervalType;
  private final String searchString;
  private final NetFlowSource netFlowSource;
  private final Set<FlowTechnologyTypeDefinition> flowTechTypes;

  public NFGrabRequest(Object source, NFCommands type, NFDisplayFilter displayFilter,
                       String searchString,
                       DeviceInfoRequestParameters deviceInfoRequestParameters,
                       long queryTime, long pollInterval, NetFlowSource netFlowSource,
                       Set<FlowTechnologyTypeDefinition> flowTechTypes) {
    // Chains into the long constructor with a TOP_N 200 set value and the device poll interval type
    this(source, type, displayFilter, searchString, deviceInfoRequestParameters,
            new NFlowSetValue(NFResources.NFlowSetType.TOP_N, 200), queryTime,
            pollInterval, NFPollIntervals.DEVICE_INTERVAL, netFlowSource, flowTechTypes);
  }

  /**
   * Full constructor; each field is set only here, including when the shorter constructor is used.
   */
  public NFGrabRequest(Object source, NFCommands type, NFDisplayFilter displayFilter,
                       String searchString,
                       DeviceInfoRequestParameters deviceInfoRequestParameters,
                       NFlowSetValue nFlowSetValue, long queryTime,
                       long pollInterval, NFPollIntervals pollIntervalType, NetFlowSource netFlowSource,
                       Set<FlowTechnologyTypeDefinition> flowTechTypes) {
    super(source, type);

    // Of the reference parameters, source and type are passed to the checks in the superclass, and
    // all others except netFlowSource are passed to checkNull here. Only netFlowSource can
    // therefore reach its field with no check, and getNetFlowSource may return null.
    checkNull(displayFilter);
    checkNull(searchString);
    checkNull(deviceInfoRequestParameters);
    checkNull(nFlowSetValue);
    checkNegative(queryTime);
    checkNegative(pollInterval);
    checkNull(pollIntervalType);
    checkNull(flowTechTypes);

    this.displayFilter = displayFilter;
    this.searchString = searchString;
    this.deviceInfoRequestParameters = deviceInfoRequestParameters;
    this.nFlowSetValue = nFlowSetValue;
    this.queryTime = queryTime;
    this.pollInterval = pollInterval;
    this.pollIntervalType = pollIntervalType;
    this.netFlowSource = netFlowSource;
    // The technology type set is stored as passed, with no copy, unlike the flow ids in
    // NFGrabEntryRequest.
    this.flowTechTypes = flowTechTypes;
  }

  /**
   * Reads through the stored parameters on every call, so it returns whatever serial those
   * parameters report at that moment.
   */
  public DeviceSerial getDeviceSerial() {
    return deviceInfoRequestParameters.getDeviceSerial();
  }

  public DeviceInfoRequestParameters getDeviceInfoRequestParameters() {
    return this.deviceInfoRequestParameters;
  }

  public NFDisplayFilter getDisplayFilter() {
    return this.displayFilter;
  }

  public long getQueryTime() {
    return this.queryTime;
  }

  public NFlowSetValue getNFlowSetValue() {
    return this.nFlowSetValue;
  }

  public long getPollInterval() {
    return pollInterval;
  }

  public NFPollIntervals getPollIntervalType() {
    return pollIntervalType;
  }

  public NetFlowSource getNetFlowSource() {
    return netFlowSource;
  }

  public Set<FlowTechnologyTypeDefinition> getFlowTechnologyTypes() {
    return flowTechTypes;
  }

  public String getSearchString() {
    return this.searchString;
  }

}
