/*
 * Enumerates trigger categories, each pairing a display name with an integer id, and getEnumFromId
 * turns a stored id back into its constant.
 */
package com.melritix.lanet.commons.core.alerts.trigger;

import java.io.Serializable;

public enum TriggerGroup implements Serializable {
  EXTERNAL ("External", 0),
  INTERNAL ("Test", 1),
  DEVICE_UP_DOWN ("Device Down", 2),
  DEVICE_CPU_MEM ("CPU and Memory", 3),
  DEVICE_CONFIG_CHANGE_AND_ACCESS ("Device Config Change and Access", 4),
  INTERFACE_ERROR ("Interface Errors", 5),
  INTERFACE_BANDWIDTH ("Interface Bandwidth", 6),
  QOS ("QoS", 7),
  QOS_DROPS ("QoS Drops", 8),
  IPSLA ("IP SLA", 9),
  IPSLA_VOICE ("Jitter (Voice)", 10),
  IPSLA_VIDEO ("Video", 11),
  NETFLOW ("Flow", 12),
  NBAR ("NBAR", 13),
  NETFLOW_PERFMON ("Medianet", 14),
  NETFLOW_AVC ("Applications (AVC)", 15),
  NETFLOW_PFR ("PfR", 16),
  NETFLOW_NSEL ("NSEL", 17),
  ROUTING ("Routing", 18),
  SPANNING_TREE ("Spanning Tree", 19),
  MSI ("Media Services Interface (MSI)", 20),
  QOS_CUSTOM ("Custom Triggers", 21);

  private final String displayName;
  /**
   * Kept apart from ordinal(); ids must stay distinct, since getEnumFromId returns the first
   * constant in declaration order whose id matches.
   */
  private final int uniqueId;

  TriggerGroup(String displayName, int uniqueId) {
    this.displayName = displayName;
    this.uniqueId = uniqueId;
  }

  /** 
   * @return the user-friendly display name of the trigger group.
   */
  public String getDisplayName() {
    return this.displayName;
  }

  public int getUniqueId() {
    return this.uniqueId;
  }

  /**
   * Scans every constant in declaration order; for example id 9 returns IPSLA, while an unknown id
   * such as -1 throws IllegalArgumentException instead of returning null.
   */
  public static TriggerGroup getEnumFromId(int id) {
    for (TriggerGroup tg: TriggerGroup.values()) {
      if (tg.uniqueId == id) {
        return tg;
      } 
    }
    throw new IllegalArgumentException("No matching unique Id: " + id);

  }
}
