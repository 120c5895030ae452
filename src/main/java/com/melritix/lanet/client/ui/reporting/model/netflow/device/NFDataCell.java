/*
 * Holds one formatted table value and whether it was flagged, exposing the flag as the text
 * "blacklist" or an empty string rather than a boolean.
 */
package com.melritix.lanet.client.ui.reporting.model.netflow.device;

public class NFDataCell {

  private final String value;
  private final boolean isBlackListed;

  public NFDataCell(String value, boolean isBlackListed) {
    this.value = value;
    this.isBlackListed = isBlackListed;
  }

  public String getValue() {
    return value;
  }

  public String getBlacklisted() {
    return isBlackListed ? "blacklist" : "";
  }

}
