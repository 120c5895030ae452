/*
 * Lists the QoS gadget kinds, each with the title shown for its gadget. NBAR_DEVICE and NBAR_USAGE
 * share the title NBAR.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

public enum QosGadgetType {

  NBAR_DEVICE("NBAR"),
  CLASS_DEVICE("Class"),
  INTERFACE_BW("Interface Bandwidth"),
  INTERFACE_BW_CHART("Interface"),
  CPU_USAGE("CPU Usage"),
  MEMORY_INFO("Memory Information"),
  INTERFACE_DROPS("Interface Drops"),
  NBAR_USAGE("NBAR"),
  SITE_BANDWIDTH("Site");

  private final String name;

  private QosGadgetType(String name) {
    this.name = name;
  }

  public String getDisplayName() {
    return name;
  }
}
