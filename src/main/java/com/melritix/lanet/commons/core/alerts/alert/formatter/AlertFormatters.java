/*
 * Exposes one shared instance of each alert formatter as a static constant. Callers use the same
 * objects, so the time formatter synchronizes its method around its single SimpleDateFormat.
 */
package com.melritix.lanet.commons.core.alerts.alert.formatter;

public class AlertFormatters {
  public static final DscpAlertFormatter DSCP_FORMATTER = new DscpAlertFormatter();
  public static final TimeAlertFormatter TIME_FORMATTER = new TimeAlertFormatter();
  public static final InterfacePollingDurationFormatter DURATION_FORMATTER = new InterfacePollingDurationFormatter();
  public static final InterfaceErrorRateFormatter INTERFACE_ERROR_RATE_FORMATTER = new InterfaceErrorRateFormatter();
  public static final InterfaceErrorCountFormatter INTERFACE_ERROR_COUNT_FORMATTER = new InterfaceErrorCountFormatter();
}
