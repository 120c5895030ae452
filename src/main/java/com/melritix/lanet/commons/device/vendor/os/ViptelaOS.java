/*
 * Reads trimmed version text into a ViptelaOS as major, minor and the remaining text, which is
 * kept as the indiv number. It raises ParseException when the text does not begin with
 * digits.digits.
 */
package com.melritix.lanet.commons.device.vendor.os;

import com.google.common.base.MoreObjects;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViptelaOS extends BaseOS {

  /**
   * The whole text must match, so the last group absorbs the rest: "19.2.1" gives 19, 2 and ".1".
   */
  private static final Pattern OS_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(.*)?");

  public ViptelaOS(int majorNumber, int minorNumber, String indivNumber, String versionString) {
    super(majorNumber, minorNumber, indivNumber, versionString);
  }

  public static ViptelaOS parse(String versionString) throws ParseException {
    versionString = versionString.trim();
    final Matcher matcher = OS_PATTERN.matcher(versionString);
    if(matcher.matches()) {
      final int major = Integer.parseInt(matcher.group(1));
      final int minor = Integer.parseInt(matcher.group(2));
      final String indiv = matcher.group(3);
      // The raw trimmed text is stored as well, so toString returns it unchanged, and the parts
      // are rebuilt only when it is empty.
      return new ViptelaOS(major, minor, indiv, versionString);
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
    // Matches only another ViptelaOS whose shared fields are all equal.
    return this == o || (o instanceof ViptelaOS) && super.equals(o);
  }

}
