/*
 * Lists the technology categories that dashboard alerts are grouped under. Each category carries
 * the label returned through the Labeled interface.
 */
package com.melritix.lanet.commons.core.alerts.dashboard;

import com.melritix.commons.util.Labeled;

public enum AlertTechnology implements Labeled {
  GROUP("Group"),
  DEVICE("Device"),
  QOS("QoS"),
  FLOW("Flow"),
  IPSLA("IP SLA"),
  LAN("LAN"),
  ROUTING("Routing"),
  ;

  private final String displayName;

  private AlertTechnology(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }
}
