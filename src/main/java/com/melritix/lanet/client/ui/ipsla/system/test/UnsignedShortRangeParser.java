/*
 * Parses either a single unsigned short or a "min-max" pair into an UnsignedShortRange, sending
 * each number through one UnsignedShortParser so that the zero rule applies to both ends.
 */
package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.lang.UnsignedShortRange;
import com.melritix.commons.util.StringParser;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class UnsignedShortRangeParser implements StringParser<UnsignedShortRange> {

  private final UnsignedShortParser unsignedShortParser;


  public UnsignedShortRangeParser() {
    unsignedShortParser = new UnsignedShortParser();
  }

  public UnsignedShortRangeParser(boolean supportZero) {
    unsignedShortParser = new UnsignedShortParser(supportZero);
  }

  @Override
  public UnsignedShortRange parse(String string) throws Exception {
    ValidationUtils.checkNull(string);

    if (string.contains("-")) {
      // String.split drops trailing empty strings, so "5-" yields one part and "5-6-7" yields
      // three, and both are rejected; "-5" yields an empty first part, which is left to the number
      // parser.
      String[] parts = string.split("-");
      if (parts.length != 2) {
        throw new IllegalArgumentException("string does not contain a valid range");
      }

      int minValue = unsignedShortParser.parse(parts[0]);
      int maxValue = unsignedShortParser.parse(parts[1]);
      // For example, "10-20" gives a min of 10 and a max of 20.
      return new UnsignedShortRange(minValue, maxValue);

    } else {
      int value = unsignedShortParser.parse(string);
      return new UnsignedShortRange(value);
    }
  }

}
