package com.melritix.lanet.commons.domain;

import com.melritix.commons.util.Labeled;

/**
 * Node states shown in the QoS view, each with a label and a reverse lookup by that label.
 */
public enum QosNodeStatus implements Labeled
{
  NORMAL("Normal"),
  CONGESTED("Congested"),
  CRITICAL("Critical"),
  DOWN("Down"),
  INACTIVE("Polling disabled"),
  LOADING("Loading");

  private final String displayName;

  QosNodeStatus(String displayName)
  {
    this.displayName = displayName;
  }

  @Override
  public String getDisplayName()
  {
    return this.displayName;
  }

  /**
   * Exact, case-sensitive label match: "Polling disabled" returns INACTIVE, but "Inactive" or null
   * throws IllegalArgumentException.
   */
  public static QosNodeStatus getEnumForDisplayName(String displayName)
  {
    for (QosNodeStatus type : values())
    {
      if (type.getDisplayName().equals(displayName))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("No RouterStatus with name: " + displayName);
  }
}
