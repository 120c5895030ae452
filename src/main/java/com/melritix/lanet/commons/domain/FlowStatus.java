/*
 * Defines four flow states, each with a label for display and a lowercase value for storage, and
 * two lookups back from those strings. Both lookups scan every constant with a case-sensitive
 * equals and throw IllegalArgumentException when nothing matches.
 */
package com.melritix.lanet.commons.domain;

import com.melritix.commons.util.Labeled;

public enum FlowStatus implements Labeled, Comparable<FlowStatus>
{
  NO_DATA("N/A", "na"),
  NORMAL("Normal", "normal"),
  WARNING("Warning", "warning"),
  CRITICAL("Critical", "critical");

  private final String displayName;
  private final String storedValue;

  FlowStatus(String displayName, String storedValue)
  {
    this.displayName = displayName;
    this.storedValue = storedValue;
  }

  @Override
  public String getDisplayName()
  {
    return displayName;
  }

  public String getStoredValue()
  {
    return storedValue;
  }

  /**
   * Matches the label, not the stored value, so "N/A" returns NO_DATA but "na" throws. A null
   * argument also throws, because String.equals(null) is false for every constant.
   */
  public static FlowStatus getEnumForDisplayName(String displayName)
  {
    for (FlowStatus type : FlowStatus.values())
    {
      if (type.getDisplayName().equals(displayName))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("No Flow Status with name: " + displayName);
  }

  /**
   * The counterpart for persisted strings: "critical" returns CRITICAL, while "Critical" (the
   * label) throws.
   */
  public static FlowStatus getEnumForStoredValue(String storedValue)
  {
    for (FlowStatus type : FlowStatus.values())
    {
      if (type.getStoredValue().equals(storedValue))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("No Flow Status with stored value: " + storedValue);
  }

}
