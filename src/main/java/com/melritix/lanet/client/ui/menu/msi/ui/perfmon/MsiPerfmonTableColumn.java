/*
 * Defines the table's columns in display order, each with its header text, plus a reverse lookup
 * from header text to column.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

public enum MsiPerfmonTableColumn implements Labeled
{
  SRC_IP("Src IP"),
  DST_IP("Dst IP"),
  SRC_PORT("Src Port"),
  DST_PORT("Dst Port"),
  IP_PROTOCOL("IP Protocol"),
  FLOW_STATS_TYPE("Stats Type"),
  INTERVAL("Interval");

  private final String displayName;

  /**
   * Filled in by the static block once all constants exist; an unknown name gives null, and equal
   * display names would leave only the later constant.
   */
  private static final Map<String, MsiPerfmonTableColumn> displayNameToEnumMap = new HashMap<String, MsiPerfmonTableColumn>();
  static {
          for (final MsiPerfmonTableColumn endPointType : MsiPerfmonTableColumn.values()) {
             displayNameToEnumMap.put(endPointType.getDisplayName(), endPointType);
          }
  }

  MsiPerfmonTableColumn(String displayName)
  {
    this.displayName = displayName;
  }

  @Override
  public String getDisplayName()
  {
    return displayName;
  }

  public static MsiPerfmonTableColumn getEnumFromDisplayName(final String displayName) {
    return displayNameToEnumMap.get(displayName);
  }
}
