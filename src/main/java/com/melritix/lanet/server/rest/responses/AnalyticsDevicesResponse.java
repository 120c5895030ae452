/*
 * Holds the list of analytics device entries this response exposes; the no-argument constructor
 * gives an empty list, and the other converts any collection through
 * CollectionUtils.toImmutableList.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class AnalyticsDevicesResponse extends MetadataWrappedResponse {

  private final List<AnalyticsDeviceResponse> analyticsDevices;

  public AnalyticsDevicesResponse() {
    // Collections.emptyList is immutable, so this list cannot be changed either.
    this.analyticsDevices = Collections.emptyList();
  }

  public AnalyticsDevicesResponse(final Collection<AnalyticsDeviceResponse> analyticsDeviceResponses) {
    ValidationUtils.checkNull(analyticsDeviceResponses);
    this.analyticsDevices = CollectionUtils.toImmutableList(analyticsDeviceResponses);
  }

  public List<AnalyticsDeviceResponse> getAnalyticsDevices() {
    return analyticsDevices;
  }

}
