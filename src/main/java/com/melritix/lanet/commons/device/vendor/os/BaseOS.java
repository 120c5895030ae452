/*
 * Holds a device OS version as major and minor integers, optional text parts and the trimmed raw
 * string, and chooses a vendor parser by vendor name. The vendor overload of parse hands the text
 * to a subclass parser. It turns any ParseException into a BaseOS that keeps only the raw string
 * at 0.0. Names it does not list go to the generic major.minor parser. toString prefers the raw
 * string, equality covers all seven fields, and ordering uses only major then minor.
 */
package com.melritix.lanet.commons.device.vendor.os;

import com.google.common.base.MoreObjects;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.device.vendor.Vendor;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

@Immutable
public class BaseOS implements Comparable<BaseOS>, OS, Serializable {

  /**
   * Accepts only digits, a dot and digits over the whole input, so "15.2" gives groups 15 and 2.
   * "15.2.1" does not match, and neither does " 15.2" with a leading space.
   */
  private static final Pattern PATTERN = Pattern.compile("\\A(\\d+)\\.(\\d+)\\z");

  protected final int majorNumber;
  protected final int minorNumber;
  /**
   * These text parts are each null unless a constructor sets them; subclasses fill them from their
   * own patterns.
   */
  protected final String indivNumber;
  protected final String indivNumberSuffix;
  protected final String newFeatureIdentifier;
  protected final Integer newFeatureVersion;
  /**
   * Holds the raw version text after trim(), or null; toString returns it whenever it is
   * non-empty.
   */
  protected final String versionString;

  /**
   * Always creates {@link BaseOS} with major.minor = 0.0
   *
   */
  @Deprecated
  public BaseOS() {
    // Stores a null versionString, so toString falls through to "Unknown OS".
    this(0, 0);
  }

  /**
   * Always creates {@link BaseOS} with major.minor = 0.0
   *
   */
  public BaseOS(String versionString) {
    // Keeps the text but leaves major and minor at 0, so compareTo places it before any version
    // with a major of 1 or more.
    this(0, 0, null, versionString);
  }

  @Deprecated
  public BaseOS(int majorNumber, int minorNumber) {
    this(majorNumber, minorNumber, null, null);
  }

  public BaseOS(int majorNumber, int minorNumber, String indivNumber, String versionString) {
    this(majorNumber, minorNumber, indivNumber, null, null, null, versionString);
  }

  public BaseOS(int majorNumber, int minorNumber, String indivNumber, String indivNumberSuffix, String newFeatureIdentifier, Integer newFeatureVersion, String versionString) {
    this.majorNumber = majorNumber;
    this.minorNumber = minorNumber;
    this.indivNumber = indivNumber;
    this.indivNumberSuffix = indivNumberSuffix;
    this.newFeatureIdentifier = newFeatureIdentifier;
    this.newFeatureVersion = newFeatureVersion;
    // Trimming happens here, so every constructor stores text without surrounding whitespace. A
    // null stays null, which makes toString build its text from the numbers.
    if(versionString != null) {
      this.versionString = versionString.trim();
    } else {
      this.versionString = null;
    }
  }

  @SuppressWarnings("null")
  public static BaseOS parse(Vendor osType, String versionString) {
    // osType must be non-null. Its vendor name is compared ignoring case, so any letter case of a
    // listed name reaches the same parser.
    ValidationUtils.checkNull(osType);
    if (versionString != null) {
      try {
        if (osType.getVendorName().equalsIgnoreCase("Cisco")) {
          return CiscoOS.parse(versionString);
        } else if (osType.getVendorName().equalsIgnoreCase("Juniper")) {
          return JuniperOS.parse(versionString);
        } else if (osType.getVendorName().equalsIgnoreCase("Viptela")) {
          return ViptelaOS.parse(versionString);
        } else if (osType.getVendorName().equalsIgnoreCase("PaloAlto")) {
          return PanOS.parse(versionString);
        } else if (osType.getVendorName().equalsIgnoreCase("SilverPeak")) {
          return SilverPeakOS.parse(versionString);
        } else if (osType.getVendorName().equalsIgnoreCase("Meraki")) {
          return MerakiOS.parse(versionString);
        } else {
          // Names not listed use the generic digits.digits parser below.
          return parse(versionString);
        }
      } catch (ParseException e) {
        // A vendor parser that rejects the text still yields a value. The raw string is kept,
        // major and minor are 0, and the concrete type is BaseOS, not the vendor subclass.
        return new BaseOS(versionString);
      }
    } else {
      // A null version string gives 0.0 with no text, and its toString is "Unknown OS".
      return new BaseOS();
    }
  }

  /**
   * Every input yields a value: null gives 0.0 with no text, and text that is not exactly
   * digits.digits keeps its text at 0.0.
   */
  public static BaseOS parse(String versionString) throws ParseException {
    if (versionString != null) {
      Matcher matcher = PATTERN.matcher(versionString);
      if (!matcher.matches()) {
        return new BaseOS(versionString);
      }
      try {
        final int major = Integer.parseInt(matcher.group(1));
        final int minor = Integer.parseInt(matcher.group(2));
        return new BaseOS(major, minor, null, versionString);
      } catch (NumberFormatException e) {
        return new BaseOS(versionString);
      }
    } else {
      return new BaseOS();
    }
  }

  @Override
  public int getMajorNumber() {
    return majorNumber;
  }

  @Override
  public int getMinorNumber() {
    return minorNumber;
  }

  @Override
  public String getIndivNumber() {
    return indivNumber;
  }

  @Override
  public String getIndivNumberSuffix() {
    return indivNumberSuffix;
  }

  @Override
  public String getNewFeatureIdentifier() {
    return newFeatureIdentifier;
  }

  @Override
  public Integer getNewFeatureVersion() {
    return newFeatureVersion;
  }

  @Override
  public String getVersionString() {
    return this.versionString;
  }

  @Override
  public String toString() {
    // With no stored text, a value such as 12.4 with "3", "a", "T", 2 prints "Unknown OS -
    // 12.4(3a)T2", and any null part prints as empty.
    if(!StringUtils.isNullOrEmptyString(versionString)) {
      return versionString;
    } else if (majorNumber <= 0 && minorNumber <= 0) {
      return "Unknown OS";
    } else {
      return String.format("%s - %d.%d(%s%s)%s%s", "Unknown OS", majorNumber, minorNumber,
          MoreObjects.firstNonNull(indivNumber, ""), MoreObjects.firstNonNull(indivNumberSuffix, ""),
          MoreObjects.firstNonNull(newFeatureIdentifier, ""), MoreObjects.firstNonNull(newFeatureVersion, ""));
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof BaseOS)) return false;
    BaseOS baseOS = (BaseOS) o;
    // Compares every field, including the stored text, so a parsed "15.2" and new BaseOS(15, 2,
    // null, null) are not equal. Subclasses add their own type check before calling this.
    return getMajorNumber() == baseOS.getMajorNumber() &&
      getMinorNumber() == baseOS.getMinorNumber() &&
      Objects.equals(getIndivNumber(), baseOS.getIndivNumber()) &&
      Objects.equals(getIndivNumberSuffix(), baseOS.getIndivNumberSuffix()) &&
      Objects.equals(getNewFeatureIdentifier(), baseOS.getNewFeatureIdentifier()) &&
      Objects.equals(getNewFeatureVersion(), baseOS.getNewFeatureVersion()) &&
      Objects.equals(getVersionString(), baseOS.getVersionString());
  }

  @Override
  public int hashCode() {
    // Hashes the same seven values that equals compares, which keeps the two methods in step.
    return Objects.hash(getMajorNumber(), getMinorNumber(), getIndivNumber(), getIndivNumberSuffix(),
      getNewFeatureIdentifier(), getNewFeatureVersion(), getVersionString());
  }

  @Override
  public int compareTo(BaseOS o) {

    if (o == null ) {
      throw new IllegalArgumentException("o is null");
    }
    // Only major, then minor, decide the order. Values that differ in other parts, such as 15.2(4)
    // and 15.2(7), compare as 0.
    int result = majorNumber < o.majorNumber ? -1 : majorNumber > o.majorNumber ? 1 : 0;
    if(result == 0) {
      result = minorNumber < o.minorNumber ? -1 : minorNumber > o.minorNumber ? 1 : 0;
    }

    return result;
  }
}
