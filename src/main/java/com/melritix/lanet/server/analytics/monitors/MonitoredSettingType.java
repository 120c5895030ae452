package com.melritix.lanet.server.analytics.monitors;

import com.melritix.commons.util.ValidationUtils;

/**
 * Indicates the type of some element to monitor. Its name is used for persistence.
 */
public enum MonitoredSettingType {
  /**
   * This name is the store subnode for persisted identities; renaming it loses identities already
   * stored.
   */
  APPLICATION_GROUP("applicationGroup");

  private final String name;

  /** @param name a non-empty name */
  MonitoredSettingType(String name) {
    ValidationUtils.checkEmptyString(name);
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
