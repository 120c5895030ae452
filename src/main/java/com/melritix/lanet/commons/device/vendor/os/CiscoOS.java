/*
 * Parses vendor version text into a CiscoOS, which records a CiscoOsType alongside the shared
 * BaseOS fields. parse tries four patterns in a fixed order: the parenthesized form, the dotted
 * three-part form, the parenthesized form with a platform tail, and then a loose digits.digits
 * prefix. It throws ParseException only when none of them match. The seven-argument constructor
 * always gives the IOS type. The copy constructor, which parse and parseOsType use, relabels an
 * existing value with another type. toString prefers the stored text and otherwise rebuilds the
 * text in the layout of the type.
 */
package com.melritix.lanet.commons.device.vendor.os;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class CiscoOS extends BaseOS {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Groups are major, minor, a number with an optional dotted part, optional letters inside the
   * parentheses, and then optional letters and digits after them. For example, "15.2(4)M6" gives
   * 15, 2, "4", null, "M" and "6".
   */
  private static final Pattern PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\((\\d+(?:\\.\\d+)?)([A-Za-z]+)?\\)([A-Za-z]+)?([0-9]+)?$");
  /**
   * Matches digits.digits followed by any run of printable non-space ASCII. Because it accepts
   * almost any numeric text, it is tried only after the stricter patterns.
   */
  private static final Pattern PATTERN2 = Pattern.compile("^(\\d+)\\.(\\d+)([\\x21-\\x7e]*)?$");
  /**
   * Kept as a string so that it serves both inside NX_OS_PATTERN and as the split delimiter that
   * cuts the head off the text in parse.
   */
  private static final String NX_OS = "(\\d+)\\.(\\d+)\\((\\d+)([a-zA-Z]+)?\\)";
  /**
   * Describes the platform tail: capital letters, digits, then a parenthesized number with an
   * optional dotted part and letters, as in "I7(6)".
   */
  private static final String NX_OS_PLATFORM = "([A-Z]+)(\\d+)\\((\\d+)(?:\\.(\\d+))?(?:([a-zA-Z]+))?\\)";
  private static final Pattern NX_OS_PATTERN = Pattern.compile("^" + NX_OS + "(?:" + NX_OS_PLATFORM + ")?$");
  /**
   * Needs at least three dot-separated parts. The repeated group captures only its last
   * repetition, so "1.2.3.4.5" leaves ".5" in group 4.
   */
  private static final String IOS_XE_PATTERN_STRING = "(\\d+)\\.(\\d+)\\.(\\w+)(\\.(\\w+))*";

  /**
   * Searches, ignoring case, for the word version followed by whitespace and a dotted version.
   * Group 1 holds the whole version, for example "16.9.3" from text containing "Version 16.9.3,".
   */
  public static final Pattern IOS_XE_SYS_DESCR_PATTERN = Pattern.compile(".*\\bversion\\s+(" + IOS_XE_PATTERN_STRING + ")\\b.*", Pattern.CASE_INSENSITIVE);
  private static final Pattern IOS_XE_PATTERN = Pattern.compile(IOS_XE_PATTERN_STRING);

  /**
   * OS Type
   */
  private final CiscoOsType osType;

  /**
   * Relabels by a substring test on deviceType, and both arguments must be non-null. The NX_OS
   * test runs first, so text that contains both markers becomes NX_OS. Otherwise the same instance
   * is returned unchanged.
   */
  public static CiscoOS parseOsType(CiscoOS os, String deviceType) {
    ValidationUtils.checkNull(os);
    ValidationUtils.checkNull(deviceType);
    if (deviceType.contains("NX-OS")) {
      return new CiscoOS(os, CiscoOsType.NX_OS);
    } else if (deviceType.contains(CiscoOsType.IOS_XE.getDisplayName())) {
      return new CiscoOS(os, CiscoOsType.IOS_XE);
    } else {
      return os;
    }
  }

  public static CiscoOS parse(String versionString) throws ParseException {
    // trim is called on the argument directly, so callers must pass non-null text. The trimmed
    // text is both matched and stored.
    versionString = versionString.trim();
    final Matcher matcher = PATTERN.matcher(versionString);
    if (matcher.matches()) {
      final int major = Integer.parseInt(matcher.group(1));
      final int minor = Integer.parseInt(matcher.group(2));
      final String indiv = matcher.group(3);
      final String indivSuffix = matcher.group(4);
      final String featureId = matcher.group(5);
      final String featureSuffixString = matcher.group(6);
      Integer featureVersion = null;
      // Group 6 holds only digits but can exceed the int range, as in "15.2(4)M99999999999". That
      // case is logged, the feature version is left null and the other parts are kept.
      if (featureSuffixString != null) {
        try {
          featureVersion = Integer.parseInt(featureSuffixString);
        } catch (final NumberFormatException nfe) {
          LOGGER.error("Error parsing feature suffix. ", nfe);
          featureVersion = null;
        }
      }
      return new CiscoOS(major, minor, indiv, indivSuffix, featureId, featureVersion, versionString);
    } else {
      // Tried before PATTERN2, which would also accept "16.9.3" but would capture no third part.
      final Matcher iosXeMatcher = IOS_XE_PATTERN.matcher(versionString);
      if (iosXeMatcher.matches()) {
        String indivNumber = iosXeMatcher.group(3);
        try {
          // Numeric third parts are normalized, so "16.12.04" stores "4". A part with letters,
          // such as "1a", stays as written after a warning.
          indivNumber = String.valueOf(Integer.parseInt(iosXeMatcher.group(3)));
        } catch (NumberFormatException nfe) {
          LOGGER.warn(String.format("Unable to parse indivNumber into a number: %s. Using original string value.",
                  indivNumber));
        }
        String indivNumberSuffix = null;
        if (iosXeMatcher.group(4) != null) {
          indivNumberSuffix = iosXeMatcher.group(4).substring(1);
        }
        // Builds an IOS-typed value and then copies it with the IOS_XE type, because the
        // seven-argument constructor always sets IOS.
        return new CiscoOS(new CiscoOS(Integer.parseInt(iosXeMatcher.group(1)),Integer.parseInt(iosXeMatcher.group(2)), indivNumber, indivNumberSuffix, null, null, versionString), CiscoOsType.IOS_XE);
      } else {
        // nx-os
        final Matcher nxOsMatcher = NX_OS_PATTERN.matcher(versionString);
        // Only reached with a platform tail such as "7.0(3)I7(6)", because text without a tail
        // would already have matched PATTERN.
        if (nxOsMatcher.matches()) {
          String indivNumber = nxOsMatcher.group(3);
          try {
            indivNumber = String.valueOf(Integer.parseInt(nxOsMatcher.group(3)));
          } catch (NumberFormatException nfe) {
            LOGGER.warn(String.format("Unable to parse indivNumber into a number: %s. Using original string value.",
                    indivNumber));
          }
          String newFeatureIdentifier = null;
          // Splitting "7.0(3)I7(6)" on the head pattern gives ["", "I7(6)"], so the tail becomes
          // the new feature identifier. Letters inside the first parentheses are not copied to a
          // field; the full text keeps them.
          String[] versionSplit = versionString.split(NX_OS);
          if ((versionSplit.length == 2) && (versionSplit[1] != null)) {
            newFeatureIdentifier = versionSplit[1];
          }
          return new CiscoOS(new CiscoOS(Integer.parseInt(nxOsMatcher.group(1)), Integer.parseInt(nxOsMatcher.group(2)),
                  indivNumber, null, newFeatureIdentifier, null, versionString), CiscoOsType.NX_OS);
        } else {
          final Matcher matcher2 = PATTERN2.matcher(versionString);
          if (matcher2.matches()) {
            LOGGER.info("Parsing of individual and feature version failed " + versionString);
            // Keeps only major and minor: "12.2SE" gives 12 and 2, and the text is stored as is.
            return new CiscoOS(Integer.parseInt(matcher2.group(1)), Integer.parseInt(matcher2.group(2)), null, null,
                    null, null, versionString);
          } else {
            // Ends here for text with inner spaces or without a leading digits.digits, such as
            // "abc".
            throw new ParseException("not a valid ios version string: " + versionString);
          }
        }
      }
    }
  }

  /**
   * Values from this constructor are always typed IOS; use the copy constructor to give them
   * another type.
   */
  public CiscoOS(final int majorNumber, final int minorNumber, final String indivNumber, final String indivNumberSuffix, final String newFeatureIdentifier, final Integer newFeatureVersion, final String versionString) {
    super(majorNumber, minorNumber, indivNumber, indivNumberSuffix, newFeatureIdentifier, newFeatureVersion, versionString);
    this.osType = CiscoOsType.IOS;
  }

  /**
   * Copies every BaseOS field of os and replaces only the type; os must be non-null.
   */
  public CiscoOS(CiscoOS os, CiscoOsType osType) {
    super(os.majorNumber, os.minorNumber, os.getIndivNumber(), os.getIndivNumberSuffix(), os.getNewFeatureIdentifier(), os.getNewFeatureVersion(), os.getVersionString());
    this.osType = osType;
  }

  public CiscoOsType getOsType() {
    return osType;
  }

  @Override
  public String toString() {
    if(!StringUtils.isNullOrEmptyString(versionString)) {
      return versionString;
    } else {
      switch (osType) {
        case IOS_XE:
          String formatString = "%d.%d.%s";
          if(indivNumberSuffix != null) {
            formatString += ".%s";
          }
          return String.format(formatString, majorNumber, minorNumber, indivNumber != null ? indivNumber : "", indivNumberSuffix != null ? indivNumberSuffix : "");
        default:
          // Every type other than IOS_XE uses the parenthesized layout, so 15.2 with "4", "M", 6
          // gives "15.2(4)M6".
          return String.format("%d.%d(%s%s)%s%s", majorNumber, minorNumber, indivNumber != null ? indivNumber : "",
                  indivNumberSuffix != null ? indivNumberSuffix : "",
                  newFeatureIdentifier != null ? newFeatureIdentifier : "",
                  newFeatureVersion != null ? newFeatureVersion.toString() : "");
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    // osType is not compared and hashCode is inherited, so two values that differ only in type are
    // equal.
    return this == o || (o instanceof CiscoOS) && super.equals(o);
  }
}
