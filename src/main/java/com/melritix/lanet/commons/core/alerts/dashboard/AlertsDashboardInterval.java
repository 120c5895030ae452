/*
 * Defines the dashboard's fixed time windows plus a custom option. Each gives its total window and
 * bucket size in milliseconds and its number of buckets, and window divided by bucket size equals
 * the count. A lookup turns a display name back into its constant.
 */
package com.melritix.lanet.commons.core.alerts.dashboard;

import com.melritix.lanet.commons.core.report.Interval;

public enum AlertsDashboardInterval implements Interval {
  /**
   * 900000 ms split into 60000 ms buckets gives the 15 one-minute periods.
   */
  FIFTEEN_MINUTES("15m") {
    @Override
    public int getQueryInterval() {
      return 900000;
    }

    @Override
    public int getQueryPeriod() {
      return 60000;
    }

    @Override
    public int getNumPeriods() {
      return 15;
    }

    @Override
    public boolean isCustomInterval() {
      return false;
    }
  },
  /**
   * 1800000 / 60000 = 30 one-minute periods.
   */
  THIRTY_MINUTES("30m") {
    @Override
    public int getQueryInterval() {
      return 1800000;
    }

    @Override
    public int getQueryPeriod() {
      return 60000;
    }

    @Override
    public int getNumPeriods() {
      return 30;
    }

    @Override
    public boolean isCustomInterval() {
      return false;
    }
  },
  /**
   * Switches to five-minute buckets: 3600000 / 300000 = 12.
   */
  ONE_HOUR("1hr") {
    @Override
    public int getQueryInterval() {
      return 3600000;
    }

    @Override
    public int getQueryPeriod() {
      return 300000;
    }

    @Override
    public int getNumPeriods() {
      return 12;
    }

    @Override
    public boolean isCustomInterval() {
      return false;
    }
  },
  /**
   * Uses 900000 ms buckets: 14400000 / 900000 = 16.
   */
  FOUR_HOURS("4hr") {
    @Override
    public int getQueryInterval() {
      return 14400000;
    }

    @Override
    public int getQueryPeriod() {
      return 900000;
    }

    @Override
    public int getNumPeriods() {
      return 16;
    }

    @Override
    public boolean isCustomInterval() {
      return false;
    }
  },
  /**
   * Uses five-minute buckets: 86400000 / 300000 = 288.
   */
  TWENTY_FOUR_HOURS("24hr") {
    @Override
    public int getQueryInterval() {
      return 86400000;
    }

    @Override
    public int getQueryPeriod() {
      return 300000;
    }

    @Override
    public int getNumPeriods() {
      return 288;
    }

    @Override
    public boolean isCustomInterval() {
      return false;
    }
  },
  /**
   * Has no fixed window, so every size is Integer.MAX_VALUE, and isCustomInterval returning true
   * is what tells it apart from the fixed windows.
   */
  CUSTOM("Custom") {
    @Override
    public int getQueryInterval() {
      return Integer.MAX_VALUE;
    }

    @Override
    public int getQueryPeriod() {
      return Integer.MAX_VALUE;
    }

    @Override
    public int getNumPeriods() {
      return Integer.MAX_VALUE;
    }

    @Override
    public boolean isCustomInterval() {
      return true;
    }
  };

  private final String displayName;

  private AlertsDashboardInterval(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  /**
   * Scans the constants in declaration order, ignoring case, so "1HR" finds ONE_HOUR. A null or
   * unknown name matches nothing and throws IllegalArgumentException.
   */
  public static AlertsDashboardInterval getEnumFromDisplayName(String displayName) throws IllegalArgumentException {
    for (AlertsDashboardInterval interval : AlertsDashboardInterval.values()) {
      if (interval.getDisplayName().equalsIgnoreCase(displayName)) {
        return interval;
      }
    }

    String msg = "Cannot get AlertsDashboardInterval enum from display string: " + displayName;
    throw new IllegalArgumentException(msg);
  }

}
