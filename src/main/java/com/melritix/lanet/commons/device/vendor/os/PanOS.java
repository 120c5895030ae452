/*
 * Parses and prints PAN-OS version strings. parse trims the text and matches it against
 * OS_PATTERN, keeping the two leading numbers as major and minor, the rest as indivNumber and the
 * trimmed text as versionString. toString prefers that stored text and rebuilds the version from
 * its parts only when none was given.
 */
package com.melritix.lanet.commons.device.vendor.os;

import com.google.common.base.MoreObjects;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Palo Alto Networks PAN-OS version, e.g. "8.1.3" or "9.0.2-h4": major.minor, with the rest kept
 * as indivNumber (".3", ".2-h4").
 */
public class PanOS extends BaseOS {

  /**
   * The tail after major.minor is captured whole, so "9.0.2-h4" gives major 9, minor 0 and indiv
   * ".2-h4".
   */
  private static final Pattern OS_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(.*)?");

  public PanOS(int majorNumber, int minorNumber, String indivNumber, String versionString) {
    super(majorNumber, minorNumber, indivNumber, versionString);
  }

  public static PanOS parse(String versionString) throws ParseException {
    // Surrounding whitespace is removed first. versionString must be non-null.
    versionString = versionString.trim();
    final Matcher matcher = OS_PATTERN.matcher(versionString);
    if(matcher.matches()) {
      // A digit run too large for an int makes Integer.parseInt throw NumberFormatException here,
      // not ParseException.
      final int major = Integer.parseInt(matcher.group(1));
      final int minor = Integer.parseInt(matcher.group(2));
      final String indiv = matcher.group(3);
      return new PanOS(major, minor, indiv, versionString);
    } else {
      throw new ParseException("not a valid pan-os version string: " + versionString);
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
    // The other object must also be a PanOS; BaseOS then compares the fields.
    return this == o || (o instanceof PanOS) && super.equals(o);
  }

}
