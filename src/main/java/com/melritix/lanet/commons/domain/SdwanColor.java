package com.melritix.lanet.commons.domain;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Each color carries a numeric code and a lowercase name, and both are indexed in static maps for
 * constant-time lookup. The getEnumFor* methods throw IllegalArgumentException on a miss, while
 * the getEnumOrNullFor* methods return null. Both name lookups first pass the argument to
 * ValidationUtils.checkNull. The name also serves as the display label and the toString result.
 */
public enum SdwanColor implements Labeled, Serializable
{
  DEFAULT(1, "default"),
  MPLS(2, "mpls"),
  METRO_ETHERNET(3, "metro-ethernet"),
  BIZ_INTERNET(4, "biz-internet"),
  PUBLIC_INTERNET(5, "public-internet"),
  LTE(6, "lte"),
  THREEG(7, "threeG"),
  RED(8, "red"),
  GREEN(9, "green"),
  BLUE(10, "blue"),
  GOLD(11, "gold"),
  SILVER(12, "silver"),
  BRONZE(13, "bronze"),
  CUSTOM1(14, "custom1"),
  CUSTOM2(15, "custom2"),
  CUSTOM13(16, "custom3"),
  PRIVATE1(17, "private1"),
  PRIVATE2(18, "private2"),
  PRIVATE3(19, "private3"),
  PRIVATE4(20, "private4"),
  PRIVATE5(21, "private5"),
  PRIVATE6(22, "private6");

  /**
   * Populated by the static block, which runs only after every constant is built; codes 1 to 22
   * are each used once, so no entry overwrites another.
   */
  private static final Map<Integer, SdwanColor> VALUE_MAP = new HashMap<>();
  private static final Map<String, SdwanColor> NAME_MAP = new HashMap<>();
  static
  {
    for( SdwanColor color : values() )
    {
      VALUE_MAP.put( color.getValue(), color );
      NAME_MAP.put( color.getName(), color );
    }
  }

  private int value;
  /**
   * Distinct from Enum.name(): getName() returns "metro-ethernet" while name() returns
   * "METRO_ETHERNET", and valueOf accepts only the latter.
   */
  private String name;

  SdwanColor( int value, String name )
  {
    this.value = value;
    this.name = name;
  }

  public int getValue()
  {
    return value;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Throwing wrapper over the null-returning lookup: 2 gives MPLS, while 23 or 0 throws.
   */
  public static SdwanColor getEnumForValue( int value )
  {
    SdwanColor color = getEnumOrNullForValue( value );
    if (color == null )
    {
      throw new IllegalArgumentException("No SD-WAN Color with value: " + value);
    }
    return color;
  }

  /**
   * The int is autoboxed into the map key; any code outside 1 to 22 returns null.
   */
  public static SdwanColor getEnumOrNullForValue( int value )
  {
    return VALUE_MAP.get( value );
  }

  public static SdwanColor getEnumForName( String name )
  {
    ValidationUtils.checkNull( name );
    SdwanColor color = getEnumOrNullForName( name );
    if (color == null )
    {
      throw new IllegalArgumentException("No SD-WAN Color with name: " + name);
    }
    return color;
  }

  /**
   * Exact, case-sensitive key: "lte" gives LTE, while "LTE" gives null.
   */
  public static SdwanColor getEnumOrNullForName( String name )
  {
    ValidationUtils.checkNull( name );
    return NAME_MAP.get( name );
  }

  @Override
  public String getDisplayName()
  {
    return name;
  }

  /**
   * Returning the lowercase name means string concatenation and logging show "mpls", not "MPLS".
   */
  @Override
  public String toString()
  {
    return name;
  }
}
