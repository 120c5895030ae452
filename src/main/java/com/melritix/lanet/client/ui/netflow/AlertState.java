/*
 * Lists the alert levels a resolver can report, each with a display label. The aggregate tracker
 * ranks ALERT_STATISTIC above DROP_STATISTIC above OK.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.util.Labeled;

public enum AlertState implements Labeled {
  OK("No Alerts"), DROP_STATISTIC("Drops Alert"), ALERT_STATISTIC("Threshold Crossing Alert (TCA)"), UNKNOWN("Unknown Alert");

  private final String displayName;

  AlertState(final String displayName) {
    this.displayName = displayName;
  }

  @Override
  public String getDisplayName() {
    return this.displayName;
  }

}
