/*
 * The three business hours filters, each with the label used as its display value.
 */
package com.melritix.lanet.server.rest.parameters;

import java.io.Serializable;

public enum BusinessHoursRange implements Serializable {
  NONE("All Hours"),
  ENABLE("Business Hours Only"),
  INVERT("Non-Business Hours Only"),
  ;

  private final String stringValue;

  BusinessHoursRange(String value) {
    this.stringValue = value;
  }

  public String getStringValue() {
    return stringValue;
  }
}
