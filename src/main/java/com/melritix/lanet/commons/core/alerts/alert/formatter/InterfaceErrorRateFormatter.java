/*
 * Gives two decimals, so 1.5 becomes "1.50 Errors per Second"; null gives empty text.
 */
package com.melritix.lanet.commons.core.alerts.alert.formatter;

public class InterfaceErrorRateFormatter implements AlertFormatter<Float> {

  @Override
  public String formatToString(Float errorRate) {
    return (errorRate == null) ? "" : String.format("%.2f Errors per Second", errorRate);
  }
}
