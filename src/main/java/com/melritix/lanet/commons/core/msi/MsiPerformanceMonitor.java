package com.melritix.lanet.commons.core.msi;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.msi.xml.mediatrace.base.FlowStatsType;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * A performance monitor on an MSI endpoint. It keeps the endpoint's IP and version as they were
 * when it was built, not the endpoint itself.
 */
public class MsiPerformanceMonitor implements Serializable {

  private String endpointIp;

  /** The {@link MsiFlow} monitored by this Monitor. */
  private MsiFlow flow;
  private BigInteger perfmonId;
  private int interval;
  private MsiPerformanceMonitorSettings settings;
  private MsiEndpoint.Version version;
  private FlowStatsType flowStatsType;

  /**
   * Host-style monitor, passing no flow-stats type and no flow.
   */
  public MsiPerformanceMonitor(MsiEndpoint endpoint, BigInteger id, int interval) {
    this(endpoint, id, interval, null /* type */, null /* flow */);
  }

  public MsiPerformanceMonitor(
      MsiEndpoint endpoint,
      BigInteger id,
      int interval,
      FlowStatsType type,
      MsiFlow flow) {
    // Copies the endpoint's IP and version now, so a later setVersion on the endpoint does not
    // reach this monitor.
    this(endpoint.getIp(), endpoint.getVersion(), id, interval, type, flow);
  }

  public MsiPerformanceMonitor(
      String endpointIp,
      MsiEndpoint.Version version,
      BigInteger id,
      int interval,
      FlowStatsType type,
      MsiFlow flow) {
    ValidationUtils.checkNull(endpointIp);
    ValidationUtils.checkNull(id);
    this.endpointIp = endpointIp;
    this.version = version;
    this.perfmonId = id;
    this.flow = flow;
    this.interval = interval;
    this.flowStatsType = type;
    // Settings start as a new default instance, which setSettings replaces.
    this.settings = new MsiPerformanceMonitorSettings();
  }

  /** Only valid for flow performance monitors */
  public FlowStatsType getFlowStatsType() {
    return flowStatsType;
  }

    /**
     * Gets the {@link MsiEndpoint} IP {@link String}.
     *
     * @return  The {@link MsiEndpoint} IP {@link String}.
     */
  public String getEndpointIp() {
    return endpointIp;
  }

    /**
     * Gets the monitoring interval.
     *
     * @return  The monitoring interval.
     */
  public int getInterval() {
    return interval;
  }

    /**
     * Gets the self performance monitor {@link BigInteger} identification.
     *
     * @return  The self performance monitor {@link BigInteger} identification.
     */
  public BigInteger getPerfmonId() {
    return perfmonId;
  }

    /**
     * Gets the {@link MsiFlow}.
     *
     * @return  The {@link MsiFlow}, {@code null} if there is no Flow.
     */
  public MsiFlow getFlow() {
    return flow;
  }

    /**
     * Gets the {@link MsiPerformanceMonitorSettings}.
     *
     * @return  The {@link MsiPerformanceMonitorSettings}.
     */
  public MsiPerformanceMonitorSettings getSettings() {
    return settings;
  }

    /**
     * Sets the {@link MsiPerformanceMonitorSettings}.
     *
     * @param settings the new settings of this monitor.
     */
  public void setSettings(MsiPerformanceMonitorSettings settings) {
    ValidationUtils.checkNull(settings);
    this.settings = settings;
  }

    /**
     * Gets the MSI {@link MsiEndpoint.Version}.
     *
     * @return  The MSI {@link MsiEndpoint.Version}.
     */
  public MsiEndpoint.Version getVersion() {
    return this.version;
  }

  @Override
  public int hashCode() {
    // The version must be non-null here and in toString, which call ordinal() and name() on it.
    if (this.flow == null) {
      return 253 + getEndpointIp().hashCode() + settings.hashCode() + getVersion().ordinal();
    }
    return 253
        + getEndpointIp().hashCode()
        + flow.hashCode()
        + settings.hashCode()
        + getVersion().ordinal();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof MsiPerformanceMonitor) {
      MsiPerformanceMonitor mon = (MsiPerformanceMonitor) obj;
      // perfmonId, interval and flowStatsType are not compared. When this monitor has no flow, the
      // flow check is skipped.
      if (!this.getEndpointIp().equals(mon.getEndpointIp())) {
        return false;
      } else if (this.getFlow() != null && !this.getFlow().equals(mon.getFlow())) {
        return false;
      } else if (!this.getSettings().equals(mon.getSettings())) {
        return false;
      } else if (getVersion() != mon.getVersion()) {
        return false;
      }

      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    String output = "";
    output += "[id=" + this.perfmonId + "]";
    output += "[version=" + this.getVersion().name() + "]";
    output += "[endpoint=" + this.getEndpointIp() + "]";
    output += "[flow=" + this.flow + "]";
    // flowStatsType may be null here, for monitors built without a flow-stats type.
    output += "[flowStats=" + this.flowStatsType + "]";
    return output;
  }
}
