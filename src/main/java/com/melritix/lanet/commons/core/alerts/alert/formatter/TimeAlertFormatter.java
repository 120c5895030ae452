/*
 * Renders epoch milliseconds as a 12-hour timestamp with an AM/PM marker. The method is
 * synchronized because every caller shares one stateful SimpleDateFormat.
 */
package com.melritix.lanet.commons.core.alerts.alert.formatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeAlertFormatter implements AlertFormatter<Long> {

  private SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss a");

  @Override
  public synchronized String formatToString(Long value) {
    return formatter.format(new Date(value));
  }

}
