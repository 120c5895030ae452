/*
 * Maps numeric MIB codes, held as strings, to four mapping kinds with display labels. A static
 * block indexes every constant by its code into an unmodifiable map, and getEnumFromMibValue reads
 * from it. Unknown codes yield null rather than an exception.
 */
package com.melritix.lanet.commons.domain;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MibMappingType implements Labeled, Serializable
{
  OTHER("1", "other"),
  INVALID("2", "invalid"),
  DYNAMIC("3", "dynamic"),
  STATIC("4", "static");

  /**
   * Filled once by the static block below and never replaced, so lookups need no locking.
   */
  private static Map<String, MibMappingType> mibValueToEnumMap;
  private final String mibValue;
  private final String displayName;

  /**
   * Runs after all four constants exist, since enum constants are created before the rest of the
   * static initialisation; the constructor could not register itself here.
   */
  static
  {
    Map<String, MibMappingType> mibValueToEnumMapInit = new HashMap<>();
    for (MibMappingType status : MibMappingType.values())
    {
      mibValueToEnumMapInit.put(status.getMibValue(), status);
    }
    mibValueToEnumMap = Collections.unmodifiableMap(mibValueToEnumMapInit);
  }

  MibMappingType(String mibValue, String displayName)
  {
    this.mibValue = mibValue;
    this.displayName = displayName;
  }

  public String getMibValue()
  {
    return mibValue;
  }

  /**
   * Exact string key match: "3" gives DYNAMIC, while "5", "03" or " 3" give null, so callers must
   * handle a null result.
   */
  public static MibMappingType getEnumFromMibValue(String mibValue)
  {
    return mibValueToEnumMap.get(mibValue);
  }

  @Override
  public String getDisplayName()
  {
    return displayName;
  }
}
