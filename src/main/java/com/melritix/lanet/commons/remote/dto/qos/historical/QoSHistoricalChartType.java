/*
 * Lists the historical QoS chart kinds, each tied to the label shown for it, and maps a label back
 * to its constant. toString returns the label, so string conversions give for example
 * "Class/Class" rather than CLASS_CLASS.
 */
package com.melritix.lanet.commons.remote.dto.qos.historical;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum QoSHistoricalChartType {
  APPLICATION_CLASS("Application/Class"),
  CLASS_CLASS("Class/Class"),
  CLASS_CLASS_DROPS("Class/Class Drops"),
  INTERFACE_DROPS_INTERFACE("Interface Drops/Interface"),
  INTERFACE_ERROR("Interface Errors"),
  DEVICE_BW_COMPARISON("Interface Bandwidth Comparison"),
  NBAR_COMPARISON("NBAR Comparison"),
  CLASS_COMPARISON("Class Comparison"),
  INTERFACE_BANDWIDTH_AND_DROPS("Interface Bandwidth and Drops"),
  INTERFACE_BANDWIDTH("Interface Bandwidth"),
  CLASS_MATCH("Class Match Statement"),
  ALL("All");

  private static final Logger LOGGER = LogManager.getLogger();

  private final String displayName;

  QoSHistoricalChartType(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }

  /**
   * Scans every constant with exact, case-sensitive equals. "Class/Class" returns CLASS_CLASS,
   * while "class/class" or null matches nothing, is logged at info level and ends in
   * IllegalArgumentException.
   */
  public static QoSHistoricalChartType getEnumForDisplayName(String displayName) {
    for (QoSHistoricalChartType type : QoSHistoricalChartType.values()) {
      if (type.getDisplayName().equals(displayName)) {
        return type;
      }
    }

    LOGGER.info("Unknown QoSHistoricalChartType with displayName= " + displayName);
    throw new IllegalArgumentException("No QoSHistoricalChartType with name " + displayName);
  }

  @Override
  public String toString() {
    return displayName;
  }
}
