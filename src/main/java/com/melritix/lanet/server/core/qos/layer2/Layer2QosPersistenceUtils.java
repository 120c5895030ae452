/*
 * Converts QoS match lists between text and bitmasks for storage. DSCP values become bits of a
 * long, and CoS values become bits of a byte. Each encoder sets bit n for value n, and each
 * decoder scans the bit positions back into text.
 */
package com.melritix.lanet.server.core.qos.layer2;

import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.lanet.client.ui.ipsla.system.test.UnsignedShortRangeParser;
import com.melritix.lanet.commons.core.ipsla.UnsignedShortRangeTranslator;
import com.melritix.lanet.commons.core.ipsla.ValueRangeTranslatorUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Layer2QosPersistenceUtils {
  private static Logger LOGGER = LogManager.getLogger();

  private static final String SPACE_DELIMITER = " ";
  private static final String COMMA_DELIMITER = ",";

  /**
   * Null or empty input yields null. Any other input gives a non-null result, which is 0 when
   * every comma-separated token fails to parse. A range sets each bit from start to end inclusive:
   * a token parsed as the range 3 to 5 sets bits 3, 4 and 5, giving 56, and a single value 46 adds
   * 1L << 46.
   */
  public static Long convertDscpRangesToLong(String dscpRangesString) {
    Long dscpRanges = null;

    if (dscpRangesString != null && !dscpRangesString.isEmpty()) {
      UnsignedShortRangeParser unsignedShortRangeParser = new UnsignedShortRangeParser();
      String[] dscpRangeStrings = dscpRangesString.split(COMMA_DELIMITER);

      Long dscpLongValue = 0L;
      for (int i = 0; i < dscpRangeStrings.length; i++) {
        try {
          UnsignedShortRange dscpRange = unsignedShortRangeParser.parse(dscpRangeStrings[i].trim());

          if (dscpRange.isRange()) {
            for (int j = dscpRange.getStart(); j <= dscpRange.getEnd(); j++) {
              dscpLongValue = setLongBitPosition(dscpLongValue, j);
            }
          } else {
            dscpLongValue = setLongBitPosition(dscpLongValue, dscpRange.getValue());
          }
        } catch (Exception e) { // Slop if it doesn't parse just move on to the next one
          // The warning carries the whole input string, not the token that failed, and the loop
          // goes on with the next token.
          LOGGER.warn(String.format("Unable to convert dscp ranges string: %s to long representation", dscpRangesString), e);
        }
      }

      dscpRanges = dscpLongValue;
    }

    return dscpRanges;
  }

  /**
   * Values must be separated by single spaces and each must parse as an integer. A non-numeric
   * token throws NumberFormatException out of this method, unlike the DSCP conversion, which skips
   * bad tokens. Example: "1 3" sets bits 1 and 3, giving 10. Null or empty input yields null.
   */
  public static Byte convertCosMapStringToByte(String cosMapString) {
    Byte resultByte = null;

    if (cosMapString != null && !cosMapString.isEmpty()) {
      byte resultByteRef = 0;
      String[] cosValues = cosMapString.split(SPACE_DELIMITER);

      for (int i = 0; i < cosValues.length; i++) {
        resultByteRef = setByteBitPosition(resultByteRef, Integer.parseInt(cosValues[i]));
      }

      resultByte = resultByteRef;
    }

    return resultByte;
  }

  private static byte setByteBitPosition(byte data, int pos) {
    byte resultData = (byte) (data | (1 << pos));
    return resultData;
  }

  private static long setLongBitPosition(long data, int pos) {
    long resultData = data | (1L << pos);
    return resultData;
  }

  public static String convertCosMapToString(Byte cosMap) {
    StringJoiner stringJoiner = new StringJoiner(SPACE_DELIMITER);

    if (cosMap != null) {
      // Bit 7 still matches after the byte casts: 1 << 7 becomes -128, and the masked value is
      // also -128 when that bit is set. Example: 10 yields "1 3", and null yields an empty string.
      for (int i = 0; i < 8; i++) {
        byte bitPosition = (byte) (1 << i);
        byte andResult = (byte) (cosMap & bitPosition);
        if (andResult == bitPosition)
          stringJoiner.add(Integer.toString(i));
      }
    }

    return stringJoiner.toString();
  }

  /**
   * Collects each set bit from 0 to 63 as a value and hands the set to
   * UnsignedShortRangeTranslator, whose ranges are joined with ", ". The 1L shift keeps positions
   * above 31 from wrapping. Null yields an empty string.
   */
  public static String convertDscpRangesToString(Long dscpRangeLong) {
    if (dscpRangeLong != null) {
      Set<Integer> dscpValues = new HashSet<>();

      for (int i = 0; i < 64; i++) {
        long bitPosition = 1L << i;
        long andResult = dscpRangeLong & bitPosition;
        if (andResult == bitPosition)
          dscpValues.add(i);
      }

      UnsignedShortRangeTranslator translator = new UnsignedShortRangeTranslator(dscpValues);
      return ValueRangeTranslatorUtils.getValueRangeListString(translator, COMMA_DELIMITER + " ");
    } else {
      return "";
    }
  }
}
