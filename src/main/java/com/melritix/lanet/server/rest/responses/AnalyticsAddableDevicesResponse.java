/*
 * Turns a collection of addable-device entries into the list this response exposes, via
 * CollectionUtils.toImmutableList after a ValidationUtils.checkNull on the input.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.List;

public class AnalyticsAddableDevicesResponse extends MetadataWrappedResponse {
  private final List<AnalyticsAddableDeviceResponse> addableDevices;

  /**
   * Taking a Collection lets callers pass a set or another non-list grouping.
   */
  public AnalyticsAddableDevicesResponse(Collection<AnalyticsAddableDeviceResponse> analyticsAddableDeviceResponses) {
    ValidationUtils.checkNull(analyticsAddableDeviceResponses);
    this.addableDevices = CollectionUtils.toImmutableList(analyticsAddableDeviceResponses);
  }

  public List<AnalyticsAddableDeviceResponse> getAddableDevices() {
    return addableDevices;
  }

}
