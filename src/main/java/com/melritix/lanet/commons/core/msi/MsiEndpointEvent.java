package com.melritix.lanet.commons.core.msi;

import java.io.Serializable;
import java.util.List;

/**
 * The endpoint list delivered to MsiEndpointListener.endpointsChanged, together with the time it
 * was updated.
 */
public class MsiEndpointEvent implements Serializable {

  /** A list of the current Endpoints. */
  private List<MsiEndpoint> currentEndpoints;

  /** The time the list of Endpoints was updated. */
  private long timestamp;

  /**
   * The caller's list is kept as given, so later changes to it show through getCurrentEndpoints.
   */
  public MsiEndpointEvent(List<MsiEndpoint> currentEndpoints, long timestamp) {
    this.currentEndpoints = currentEndpoints;
    this.timestamp = timestamp;
  }

  /**
   * Get a list of the current Endpoints.
   *
   * @return A list of Endpoints.
   */
  public List<MsiEndpoint> getCurrentEndpoints() {
    return currentEndpoints;
  }

  /**
   * Gets the time the notification was sent out.
   *
   * @return The time the notification was sent out in milliseconds.
   */
  public long getTimestamp() {
    return timestamp;
  }
}
