/*
 * Shows an interface error count as text, or an empty string when the count is null or the -1
 * default.
 */
package com.melritix.lanet.commons.core.alerts.alert.formatter;

public class InterfaceErrorCountFormatter implements AlertFormatter<Integer> {

  public static final int DEFAULT_INTERFACE_ERROR_COUNT = -1;

  @Override
  public String formatToString(Integer errorCount) {
    return (errorCount == null || errorCount == DEFAULT_INTERFACE_ERROR_COUNT ? "" : errorCount.toString());
  }
}
