package com.melritix.lanet.commons.domain;

import com.melritix.commons.util.Labeled;

import java.util.HashMap;
import java.util.Map;

/**
 * Models the eight TCP header flags. Each constant stores its bit position, the bit mask derived
 * from it, a one-letter symbol and a label. A static block indexes all constants by enum string,
 * symbol and label. Every lookup rejects null or empty input with IllegalArgumentException and
 * returns null for an unknown non-empty string.
 */
public enum TcpFlags implements Labeled
{
  // The first argument is the bit position (0-7) of the flag in the TCP flags byte.

  CWR((byte) 7, "C", "CWR"),
  ECE((byte) 6, "E", "ECE"),
  URG((byte) 5, "U", "URG"),
  ACK((byte) 4, "A", "ACK"),
  PSH((byte) 3, "P", "PSH"),
  RST((byte) 2, "R", "RST"),
  SYN((byte) 1, "S", "SYN"),
  FIN((byte) 0, "F", "FIN");

  private final byte bitPosition;
  /**
   * Mask for this flag: SYN at position 1 gives 2, ACK at 4 gives 16, and CWR at 7 gives 128. 128
   * exceeds the largest byte value, 127, but fits in a short.
   */
  private final short shortValue;
  private final String symbol;
  private final String displayName;

  private static final Map<String, TcpFlags> enumStringToEnumMap = new HashMap<>();
  private static final Map<String, TcpFlags> symbolToEnumMap = new HashMap<>();
  private static final Map<String, TcpFlags> displayNameToEnumMap = new HashMap<>();
  /**
   * Enum constructors cannot refer to these static maps, because the maps are not yet initialised
   * while constants are built, so registration happens here after all constants exist.
   */
  static
  {
    for (TcpFlags tcpFlag : TcpFlags.values())
    {
      // toString is not overridden here, so the key equals name(), for example "PSH".
      enumStringToEnumMap.put(tcpFlag.toString(), tcpFlag);
      symbolToEnumMap.put(tcpFlag.getSymbol(), tcpFlag);
      displayNameToEnumMap.put(tcpFlag.getDisplayName(), tcpFlag);
    }
  }

  TcpFlags(byte bitPosition, String symbol, String displayName)
  {
    this.bitPosition = bitPosition;
    this.shortValue = (short) (1 << bitPosition);
    this.symbol = symbol;
    this.displayName = displayName;
  }

  public byte getBitPosition()
  {
    return bitPosition;
  }

  public short getShortValue()
  {
    return shortValue;
  }

  @Override
  public String getDisplayName()
  {
    return displayName;
  }

  public String getSymbol()
  {
    return symbol;
  }

  /**
   * Accepts the constant name, such as "RST". A lowercase "rst" or a symbol such as "R" returns
   * null, not an exception.
   */
  public static TcpFlags getEnumFromString(String enumString)
  {
    if (enumString == null)
    {
      throw new IllegalArgumentException("enumString is null");
    }
    if ("".equals(enumString))
    {
      throw new IllegalArgumentException("enumString is an empty string");
    }
    return enumStringToEnumMap.get(enumString);
  }

  /**
   * Looks up labels such as "ECE", which for these constants match their names. Null or empty text
   * throws, and any other unknown text returns null.
   */
  public static TcpFlags getEnumFromDisplayName(String displayName)
  {
    if (displayName == null)
    {
      throw new IllegalArgumentException("displayName is null");
    }
    if ("".equals(displayName))
    {
      throw new IllegalArgumentException("displayName is an empty string");
    }
    return displayNameToEnumMap.get(displayName);
  }

  /**
   * Single-letter case-sensitive lookup: "A" returns ACK and "a" returns null.
   */
  public static TcpFlags getEnumFromSymbol(String symbol)
  {
    if (symbol == null)
    {
      throw new IllegalArgumentException("symbol is null");
    }
    if ("".equals(symbol))
    {
      throw new IllegalArgumentException("symbol is an empty string");
    }
    return symbolToEnumMap.get(symbol);
  }
}
