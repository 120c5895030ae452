package com.melritix.lanet.commons.domain;

import com.melritix.commons.util.Labeled;

/**
 * Site health states with display labels, using the node-status set plus NO_DATA, and a reverse
 * lookup by label.
 */
public enum SiteStatus implements Labeled
{
  NO_DATA("N/A"),
  NORMAL("Normal"),
  CONGESTED("Congested"),
  CRITICAL("Critical"),
  DOWN("Down"),
  INACTIVE("Polling disabled"),
  LOADING("Loading");

  private final String displayName;

  SiteStatus(String displayName)
  {
    this.displayName = displayName;
  }

  @Override
  public String getDisplayName()
  {
    return this.displayName;
  }

  /**
   * Exact label match: "N/A" returns NO_DATA, while "NO_DATA", "n/a" or null throws
   * IllegalArgumentException.
   */
  public static SiteStatus getEnumForDisplayName(String displayName)
  {
    for (SiteStatus type : values())
    {
      if (type.getDisplayName().equals(displayName))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("No RouterStatus with name: " + displayName);
  }
}
