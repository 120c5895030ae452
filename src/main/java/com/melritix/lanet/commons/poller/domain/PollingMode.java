package com.melritix.lanet.commons.poller.domain;

/**
 * Provides the polling times and display names for polling modes
 *
 */
public enum PollingMode {

  /**
   * Polls for data from DB for any changes and message subscribers for data update.
   */
  DB("", 5 * 60 * 1000),

  /**
   * DEFAULT shares the empty display name with DB, so looking up "" always returns DB, the earlier
   * constant.
   */
  DEFAULT("", 10 * 1000),

  /**
   * Polls for data from device every 5 minutes.
   */
  FIVE_MIN("5 Min ", 5 * 60 * 1000),

  /**
   * Polls for data from device every 1 hour.
   */
  ONE_HOUR("1 Hour ", 60 * 60 * 1000);

  private final String displayName;

  private final long time;

  PollingMode(String displayName, long time) {
    this.displayName = displayName;
    this.time = time;
  }

  public String getDisplayName() {
    return displayName;
  }

  public long getTime() {
    return time;
  }

  /**
   * Gets the enum for given display name.
   *
   * @param displayName name of the enum
   * @return the enum
   * @throws IllegalArgumentException if there is no PollingModes matching the given name
   */
  public static PollingMode getEnumForDisplayName(String displayName) {
    // Matching is exact and walks constants in declaration order. Display names such as "5 Min "
    // include the trailing space.
    for (PollingMode type : values()) {
      if (type.getDisplayName().equals(displayName)) {
        return type;
      }
    }
    // A null name also ends here, because no display name equals null.
    throw new IllegalArgumentException("No PollingMode with name: " + displayName);
  }
}
