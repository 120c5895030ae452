/*
 * Adds " seconds" to a polling duration, so 30 gives "30 seconds"; null or the -1 default gives
 * empty text.
 */
package com.melritix.lanet.commons.core.alerts.alert.formatter;

public class InterfacePollingDurationFormatter implements AlertFormatter<Long> {

  public static final long DEFAULT_INTERFACE_POLLING_DURATION = -1L;

  @Override
  public String formatToString(Long duration) {
    return (duration == null || duration == DEFAULT_INTERFACE_POLLING_DURATION ? "" : duration.toString() + " seconds");
  }
}
