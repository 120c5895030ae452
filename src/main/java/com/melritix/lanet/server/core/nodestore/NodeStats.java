/*
 * Immutable, serializable bundle of one node's CPU, memory, disk, device-count and link figures at
 * a timestamp. Every value is set once through a single positional constructor and read back
 * unchanged through its getter; toString prints all of them. Link and rate figures are boxed and
 * may be null, while the machine and device figures are primitives and always carry a number.
 */
package com.melritix.lanet.server.core.nodestore;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Statistics measured on one Node and transmitted to the Server
 */
@Immutable
public class NodeStats implements Serializable {

  /**
   * CPU usage for the whole operating system and for this JVM; no range or scale is checked here.
   */
  private final double osCpuUsage;
  private final double jvmCpuUsage;
  /**
   * Memory and disk sizes; the class enforces no unit, so producers and readers must agree on one.
   */
  private final long jvmCommittedRam;
  private final long jvmUsedRam;
  private final long osFreeRam;
  private final long osUsedRam;
  private final long diskUsableSpace;
  private final long diskTotalSpace;
  private final long timestamp;
  /**
   * Device counts by state and by configurability. Nothing here checks that the parts add up to
   * totalDevices.
   */
  private final int totalDevices;
  private final int activeDevices;
  private final int loadingDevices;
  private final int downDevices;
  private final int nonConfigurableDevices;
  private final int configurableDevices;

  /**
   * These boxed values may each be null when not supplied. toString then prints them as null.
   */
  private final Long serverToNodeRTT;
  private final Long nodeToServerRTT;
  private final Double lastFlowRate;
  private final Long serverToNodeSentBytes;
  private final Integer serverToNodeEnqueuedMessage;
  private final Integer nodeToServerEnqueuedMessage;
  private final Double lastPacketDropRate;
  private final Double lastApplicationPacketReceiveRate;
  /**
   * Despite its name, this field is filled from the constructor's lastAlertFlowDropRate parameter
   * and returned by getAlertFlowDropRate.
   */
  private final double alertFlowDropCount;


  /**
   * The parameter order differs from the field order: nonConfigurableDevices and
   * configurableDevices come before downDevices. Positional callers must follow this signature,
   * not the field list. With 24 parameters of repeated types, swapping two ints or two longs still
   * compiles.
   */
  public NodeStats(double osCpuUsage, double jvmCpuUsage,
                   long jvmCommittedRam, long jvmUsedRam,
                   long osFreeRam, long osUsedRam,
                   long diskUsableSpace, long diskTotalSpace,
                   long timestamp, int totalDevices,
                   int activeDevices, int loadingDevices,
                   int nonConfigurableDevices, int configurableDevices,
                   int downDevices,
                   Long serverToNodeRTT, Long nodeToServerRTT, Double lastFlowRate, Long serverToNodeSentBytes, Integer serverToNodeEnqueuedMessage,
                   Integer nodeToServerEnqueuedMessage, Double lastPacketDropRate, Double lastApplicationPacketReceiveRate, double lastAlertFlowDropRate) {
    this.osCpuUsage = osCpuUsage;
    this.jvmCpuUsage = jvmCpuUsage;
    this.jvmCommittedRam = jvmCommittedRam;
    this.jvmUsedRam = jvmUsedRam;
    this.osFreeRam = osFreeRam;
    this.osUsedRam = osUsedRam;
    this.diskUsableSpace = diskUsableSpace;
    this.diskTotalSpace = diskTotalSpace;
    this.timestamp = timestamp;
    this.totalDevices = totalDevices;
    this.activeDevices = activeDevices;
    this.loadingDevices = loadingDevices;
    this.nonConfigurableDevices = nonConfigurableDevices;
    this.configurableDevices = configurableDevices;
    this.downDevices = downDevices;
    this.serverToNodeRTT = serverToNodeRTT;
    this.nodeToServerRTT = nodeToServerRTT;
    this.lastFlowRate = lastFlowRate;
    this.serverToNodeSentBytes = serverToNodeSentBytes;
    this.serverToNodeEnqueuedMessage = serverToNodeEnqueuedMessage;
    this.nodeToServerEnqueuedMessage = nodeToServerEnqueuedMessage;
    this.lastPacketDropRate = lastPacketDropRate;
    this.lastApplicationPacketReceiveRate = lastApplicationPacketReceiveRate;
    this.alertFlowDropCount = lastAlertFlowDropRate;
  }


  public double getOsCpuUsage() {
    return osCpuUsage;
  }

  public double getJvmCpuUsage() {
    return jvmCpuUsage;
  }

  public long getJvmCommittedRam() {
    return jvmCommittedRam;
  }

  public long getJvmUsedRam() {
    return jvmUsedRam;
  }

  public long getOsFreeRam() {
    return osFreeRam;
  }

  public long getOsUsedRam() {
    return osUsedRam;
  }

  public long getDiskUsableSpace() {
    return diskUsableSpace;
  }

  public long getDiskTotalSpace() {
    return diskTotalSpace;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public int getTotalDevices() {
    return totalDevices;
  }

  public int getActiveDevices() {
    return activeDevices;
  }

  public int getLoadingDevices() {
    return loadingDevices;
  }

  public int getNonConfigurableDevices() {
    return nonConfigurableDevices;
  }

  public int getDownDevices() {
    return downDevices;
  }

  public int getConfigurableDevices() {
    return configurableDevices;
  }


  public Long getServerToNodeRTT() {
    return serverToNodeRTT;
  }

  public Long getNodeToServerRTT() {
    return nodeToServerRTT;
  }

  public Double getLastFlowRate() {
    return lastFlowRate;
  }

  public Double getLastPacketDropRate() {
    return lastPacketDropRate;
  }

  public Double getLastApplicationPacketReceiveRate() {
    return lastApplicationPacketReceiveRate;
  }

  public Long getServerToNodeSentBytes() {
    return serverToNodeSentBytes;
  }

  public Integer getServerToNodeEnqueuedMessage() {
    return serverToNodeEnqueuedMessage;
  }

  public Integer getNodeToServerEnqueuedMessage() {
    return nodeToServerEnqueuedMessage;
  }

  /**
   * Returns the alertFlowDropCount field, the value passed as the constructor's last argument.
   */
  public double getAlertFlowDropRate() {
    return alertFlowDropCount;
  }

  @Override
  public String toString() {
    // Labels follow the field names except the last one, which prints as droppedAlertFlows with a
    // space after the equals sign. Any code that parses this text must allow for that.
    return "NodeStats{" +
        "osCpuUsage=" + osCpuUsage +
        ", jvmCpuUsage=" + jvmCpuUsage +
        ", jvmCommittedRam=" + jvmCommittedRam +
        ", jvmUsedRam=" + jvmUsedRam +
        ", osFreeRam=" + osFreeRam +
        ", osUsedRam=" + osUsedRam +
        ", diskUsableSpace=" + diskUsableSpace +
        ", diskTotalSpace=" + diskTotalSpace +
        ", timestamp=" + timestamp +
        ", totalDevices=" + totalDevices +
        ", activeDevices=" + activeDevices +
        ", loadingDevices=" + loadingDevices +
        ", downDevices=" + downDevices +
        ", nonConfigurableDevices=" + nonConfigurableDevices +
        ", configurableDevices=" + configurableDevices +
        ", serverToNodeRTT=" + serverToNodeRTT +
        ", nodeToServerRTT=" + nodeToServerRTT +
        ", lastFlowRate=" + lastFlowRate +
        ", serverToNodeSentBytes=" + serverToNodeSentBytes +
        ", serverToNodeEnqueuedMessage=" + serverToNodeEnqueuedMessage +
        ", nodeToServerEnqueuedMessage=" + nodeToServerEnqueuedMessage +
        ", lastPacketDropRate=" + lastPacketDropRate +
        ", lastApplicationPacketReceiveRate=" + lastApplicationPacketReceiveRate  +
        ", droppedAlertFlows= " + alertFlowDropCount +
        '}';
  }
}
