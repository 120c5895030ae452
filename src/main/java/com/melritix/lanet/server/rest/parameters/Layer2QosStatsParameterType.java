/*
 * Maps each of the four queue-statistics choices to a fixed human-readable label, set in the
 * constructor and returned by getDisplayName.
 */
package com.melritix.lanet.server.rest.parameters;

/**
 * Which layer 2 QoS queue statistics a report keeps.
 */
public enum Layer2QosStatsParameterType {
  INGRESS("Ingress"),
  EGRESS("Egress"),
  PRIORITY_QUEUE_STATS_ONLY("Priority Queue Stats Only"),
  INTERFACES_WITH_QUEUE_DROPS("Interfaces With Queue Drops");

  private final String displayName;

  Layer2QosStatsParameterType(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
