/*
 * Three connection states for an analytics node, each carrying a fixed display label that
 * getDisplayName returns.
 */
package com.melritix.lanet.analyticsnode;

public enum AnalyticsNodeConnectionState {
  CONNECTED("Connected"),
  DISCONNECTED("Disconnected"),
  UNKNOWN("Unknown");

  private final String displayName;

  AnalyticsNodeConnectionState(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
