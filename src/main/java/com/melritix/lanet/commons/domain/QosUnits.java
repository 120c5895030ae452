package com.melritix.lanet.commons.domain;

/**
 * Units for QoS figures, each with a short label, plus two linear lookups: one by constant name
 * and one by label. Both throw IllegalArgumentException when no constant matches.
 */
public enum QosUnits
{
  UNKNOWN("Unknown"),
  KILO_BITS_PER_SECOND("Kbps"),
  BITS_PER_SECOND("bps"),
  CELLS_PER_SECOND("cps"),
  PERCENT("%"),
  PERCENT_REMAINING("% Remaining"),
  PACKETS("Packets"),
  CELLS("Cells"),
  QUEUES("Queues"),
  BYTES("Bytes"),
  BITS("Bits"),
  SECONDS("s"),
  MILLISECONDS("ms");

  private final String displayName;

  QosUnits(String displayName)
  {
    this.displayName = displayName;
  }

  public String getDisplayName()
  {
    return this.displayName;
  }

  /**
   * Uses name(), so "KILO_BITS_PER_SECOND" succeeds and its label "Kbps" throws.
   */
  public static QosUnits getEnumForName(String name)
  {
    for (QosUnits type : QosUnits.values())
    {
      if (type.name().equals(name))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("No SnmpVersion with name: " + name);
  }

  /**
   * Whole-string equality keeps similar labels apart: "%" returns PERCENT and "% Remaining"
   * returns PERCENT_REMAINING. "kbps" throws because the match is case-sensitive.
   */
  public static QosUnits getEnumForDispalyName(String displayName)
  {
    for (QosUnits type : QosUnits.values())
    {
      if (type.getDisplayName().equals(displayName))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("No SnmpVersion with name: " + displayName);
  }
}
