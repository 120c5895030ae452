/*
 * Names the stages a device moves through during processing; toString returns each stage's
 * capitalised display label.
 */
package com.melritix.lanet.commons.core.discovery.model;

public enum DeviceProcessState {
  AWAITING("Awaiting"),
  COMPLETED("Completed"),
  IDENTIFYING("Identifying"),
  UNKNOWN("Unknown");

  private String description;

  DeviceProcessState(String desc) {
    this.description = desc;
  }

  @Override
  public String toString() {
    return description;
  }

}
