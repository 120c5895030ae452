/*
 * Declares the options a trigger may carry, each with a key string and a description, and getByKey
 * turns a stored key back into its constant.
 */
package com.melritix.lanet.commons.core.alerts.trigger;

import java.io.Serializable;

/**
 * This enumerated type declares all of the options that may be associated with 
 * a Trigger instance.
 */
public enum TriggerOptions implements Serializable {
  SELECTED_INTERFACES_ONLY(
      "SELECTED_INTERFACES_ONLY", 
      "Generate events only for selected interfaces"
  );
  
  private final String optionKey;
  private final String description;
  
  private TriggerOptions(String optionKey, String description) {
    this.optionKey = optionKey;
    this.description = description;
  }
  
  public String getOptionKey() {
    return this.optionKey;
  }
  
  public String getDescription() {
    return this.description;
  }
  
  /**
   * The match is exact and case-sensitive; an unknown key throws IllegalArgumentException, and so
   * does a null key, since String.equals(null) is false.
   */
  public static TriggerOptions getByKey(String optionKey) {
    for (TriggerOptions option: TriggerOptions.values()) {
      if (option.getOptionKey().equals(optionKey)) {
        return option;
      }
    }
    throw new IllegalArgumentException("No option with the key: " + optionKey);
  }
}
