package com.melritix.lanet.commons.core.msi;

import java.io.Serializable;
import java.util.List;

/**
 * The current monitor list of one endpoint, delivered to MsiPerfmonListener.perfmonChanged.
 */
public class MsiPerfmonEvent implements Serializable {

  /** The {@link MsiEndpoint Endpoint} the event applies to. */
  private MsiEndpoint endpoint;

  /** The list of active performance monitors for the Endpoint. */
  private List<MsiPerformanceMonitor> currentMonitors;

  /** The time the list of performance monitors was updated. */
  private long timestamp;

  /**
   * The list is kept as given, so later changes by the caller show through getCurrentMonitors. The
   * timestamp is in milliseconds.
   */
  public MsiPerfmonEvent(
      MsiEndpoint endpoint, List<MsiPerformanceMonitor> currentMonitors, long timestamp) {
    this.endpoint = endpoint;
    this.currentMonitors = currentMonitors;
    this.timestamp = timestamp;
  }

    /**
     * Gets the {@link MsiEndpoint} the event applies to.
     *
     * @return  The {@link MsiEndpoint} the event applies to.
     */
  public MsiEndpoint getEndpoint() {
    return endpoint;
  }

    /**
     * Gets the active {@link MsiPerformanceMonitor} for the {@link MsiEndpoint}.
     *
     * @return The active {@link MsiPerformanceMonitor} for the {@link MsiEndpoint}.
     */
  public List<MsiPerformanceMonitor> getCurrentMonitors() {
    return currentMonitors;
  }

    /**
     * Gets the time the notification was sent out.
     *
     * @return  The time the notification was sent out in milliseconds.
     */
  public long getTimestamp() {
    return timestamp;
  }
}
