/*
 * Splits trimmed version text into major, minor and whatever follows, keeping that tail as the
 * indiv number. It throws ParseException when the text does not start with digits.digits.
 */
package com.melritix.lanet.commons.device.vendor.os;

import com.google.common.base.MoreObjects;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MerakiOS extends BaseOS {

  /**
   * Matched against the whole text, so the tail group takes everything after the minor digits:
   * "20.7.1" gives 20, 7 and ".1".
   */
  private static final Pattern OS_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(.*)?");

  public MerakiOS(int majorNumber, int minorNumber, String indivNumber, String versionString) {
    super(majorNumber, minorNumber, indivNumber, versionString);
  }

  public static MerakiOS parse(String versionString) throws ParseException {
    versionString = versionString.trim();
    final Matcher matcher = OS_PATTERN.matcher(versionString);
    if(matcher.matches()) {
      final int major = Integer.parseInt(matcher.group(1));
      final int minor = Integer.parseInt(matcher.group(2));
      final String indiv = matcher.group(3);
      // The tail keeps its leading dot, which lets the toString fallback rebuild "20.7.1" from the
      // parts.
      return new MerakiOS(major, minor, indiv, versionString);
    } else {
      throw new ParseException("not a valid ios version string: " + versionString);
    }
  }

  @Override
  public String toString() {
    if (!StringUtils.isNullOrEmptyString(versionString)) {
      return versionString;
    } else if (majorNumber <= 0 && minorNumber <= 0) {
      return "Unknown OS";
    } else {
      return String.format("%d.%d%s", majorNumber, minorNumber, MoreObjects.firstNonNull(indivNumber, ""));
    }
  }

  @Override
  public boolean equals(Object o) {
    // Equal only to another MerakiOS whose shared fields all match.
    return this == o || (o instanceof MerakiOS) && super.equals(o);
  }

}
