/*
 * Alert aggregation states, each pairing a display label with a priority number, from 3 for high
 * CPU/memory usage down to 0 for no data.
 */
package com.melritix.lanet.server.core.tech.alerts.task;

enum AggregationAlertType {
  HIGH_CPU_MEMORY_USAGE("CPU/Memory Usage", 3),
  WARNING("Warning", 2),
  GOOD("No Alerts", 1),
  NO_DATA("No Data", 0);

  private final String displayString;
  private final int priority;

  AggregationAlertType(String displayString, int priority) {
    this.displayString = displayString;
    this.priority = priority;
  }

  public String getDisplayString() {
    return displayString;
  }

  public int getPriority() {
    return priority;
  }
}
