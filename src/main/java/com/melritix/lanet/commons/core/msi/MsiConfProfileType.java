/*
 * Lists configuration profile kinds, each bound to a fixed element tag string that getElementTag
 * returns unchanged.
 */
package com.melritix.lanet.commons.core.msi;

public enum MsiConfProfileType {
  PROFILE_TCP("vm-tcp"),
  PROFILE_RTP("vm-rtp"),
  PROFILE_INTF("sys-intf"),
  PROFILE_CPU("sys-cpu"),
  PROFILE_MEM("sys-mem");

  private String elementTag;

  private MsiConfProfileType(String elementTag) {
    this.elementTag = elementTag;
  }

  public String getElementTag() {
    return this.elementTag;
  }
}
