/*
 * Parses version text shaped like major.minor(number letters) letters digits into a JuniperOS, and
 * throws ParseException for any other text. The vendor dispatch in BaseOS turns that exception
 * into a text-only BaseOS. toString returns the stored text when present and otherwise rebuilds
 * the same shape.
 */
package com.melritix.lanet.commons.device.vendor.os;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

@Immutable
public final class JuniperOS extends BaseOS {

  /**
   * The number in parentheses needs at least two digits, with an optional dot between them, so
   * "15.1(20)" matches but "15.1(4)" does not. The trailing groups use *, so they capture ""
   * rather than null when absent.
   */
  private static final Pattern PATTERN = Pattern.compile("\\A(\\d+)\\.(\\d+)\\((\\d+\\.?\\d+)([A-Za-z]*)\\)([A-Za-z]*)([0-9]*)\\z");

  public static JuniperOS parse(String versionString) throws ParseException {
    // The text is not trimmed, so surrounding whitespace makes the anchored pattern fail.
    final Matcher matcher = PATTERN.matcher(versionString);
    if (matcher.matches()) {
      final int major = Integer.parseInt(matcher.group(1));
      final int minor = Integer.parseInt(matcher.group(2));
      final String indiv = matcher.group(3);
      final String indivSuffix = matcher.group(4);
      final String featureId = matcher.group(5);
      final String featureSuffixString = matcher.group(6);
      // Only the digits group is converted. For "15.1(20)", the suffix and feature id are stored
      // as "" and the feature version is null.
      final Integer featureSuffix = featureSuffixString.isEmpty() ? null : Integer.parseInt(featureSuffixString);
      return new JuniperOS(major, minor, indiv, indivSuffix, featureId, featureSuffix, versionString);
    } else {
      throw new ParseException("not a valid ios version string: " + versionString);
    }
  }

  public JuniperOS(int majorNumber, int minorNumber, String indivNumber, String indivNumberSuffix, String newFeatureIdentifier, Integer newFeatureVersion, String versionString) {
    super(majorNumber, minorNumber, indivNumber, indivNumberSuffix, newFeatureIdentifier, newFeatureVersion, versionString);
  }

  @Override
  public String toString() {
    if (!StringUtils.isNullOrEmptyString(versionString)) {
      return versionString;
    } else {
      // This fallback rebuilds the parse form: 12.3 with "10.2", "R", "X", 4 gives "12.3(10.2R)X4".
      return String.format("%d.%d(%s%s)%s%s", majorNumber, minorNumber,
              indivNumber != null ? indivNumber : "",
              indivNumberSuffix != null ? indivNumberSuffix : "",
              newFeatureIdentifier != null ? newFeatureIdentifier : "",
              newFeatureVersion != null ? newFeatureVersion.toString() : "");
    }
  }

  @Override
  public boolean equals(Object o) {
    // Requires a JuniperOS as well as matching shared fields.
    return this == o || (o instanceof JuniperOS) && super.equals(o);
  }

}
