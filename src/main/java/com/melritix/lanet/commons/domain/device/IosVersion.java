/*
 * Parses, holds and orders Cisco IOS version strings such as 12.4(25c)T10. parse matches the whole
 * input against PATTERN, converts the digit groups and hands all six parts to the constructor. The
 * constructor turns empty suffixes into null, so parsed and hand-built versions compare equal.
 * toString rebuilds the text, toBasicIosVersion keeps only major and minor, and compareTo orders
 * by major, minor, then individual number alone.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.ex.ParseException;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Représente une version de firmware Cisco IOS.
 * Une version IOS peut avoir un des formats suivant :
 * <ul>
 * <li>{@code majorVersion.minorVersion(individualVersion)}</li>
 * <li>{@code majorVersion.minorVersion(individualVersionindividualVersionSuffix)}</li>
 * <li>{@code majorVersion.minorVersion(individualVersionindividualVersionSuffix)newFeatureIdentifiernewFeatureVersion}</li>
 * </ul>
 * Quelques exemples de version complète:
 * <ul>
 * <li>12.4(25c)T10</li>
 * <li>12.2(45)SE3</li>
 * <li>15.0(1)SE2</li>
 * </ul>
 * Quelques exemples de version courte:
 * <ul>
 * <li>12.1(5c)</li>
 * <li>12.1(16)</li>
 * <li>12.2(45)</li>
 * <li>15.0(1)</li>
 * </ul>
 */
@Immutable
public final class IosVersion implements Comparable<IosVersion>, Serializable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Groups are: 1 major, 2 minor, 3 individual number, 4 letters inside the parentheses, 5
     * letters after them, 6 trailing digits. \A and \z force the whole string to match. Groups 4
     * to 6 may match empty but are never null after a match. For example, "12.4(25c)T10" gives 12,
     * 4, 25, "c", "T", "10".
     */
    private static final Pattern PATTERN =
            Pattern.compile("\\A(\\d+)\\.(\\d+)\\((\\d+)([A-Za-z]*)\\)([A-Za-z]*)([0-9]*)\\z");

    /**
     * Digit groups too long for an int make Integer.parseInt throw NumberFormatException rather
     * than ParseException.
     */
    public static IosVersion parse(String versionString) throws ParseException {
        Matcher matcher = PATTERN.matcher(versionString);
        if (!matcher.matches()) {
            throw new ParseException("not a valid ios version string: " + versionString);
        }
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        int indiv = Integer.parseInt(matcher.group(3));
        String indivSuffix = matcher.group(4);
        String featureId = matcher.group(5);
        String featureSuffixString = matcher.group(6);
        // Group 6 is empty when no digits follow the feature letters. For example, "15.0(1)" or
        // "12.2(45)SE" both leave the feature version null.
        Integer featureSuffix = featureSuffixString.isEmpty() ? null
                : Integer.parseInt(featureSuffixString);
        return new IosVersion(major, minor, indiv, indivSuffix, featureId, featureSuffix);
    }

    private final int majorNumber;
    private final int minorNumber;
    private final int indivNumber;
    private final String indivNumberSuffix; // can be null
    private final String newFeatureIdentifier; // can be null
    private final Integer newFeatureVersion; // can be null

    public IosVersion(int majorNumber, int minorNumber, int indivNumber, String indivNumberSuffix, String newFeatureIdentifier, Integer newFeatureVersion) {
        // Normalizing empty strings to null matters because parse always passes empty strings for
        // absent groups. Without it, equals, hashCode and toString would differ from a version
        // built directly with null.
        if (indivNumberSuffix != null && indivNumberSuffix.isEmpty()) {
            indivNumberSuffix = null;
        }
        if (newFeatureIdentifier != null && newFeatureIdentifier.isEmpty()) {
            newFeatureIdentifier = null;
        }
        this.majorNumber = majorNumber;
        this.minorNumber = minorNumber;
        this.indivNumber = indivNumber;
        this.indivNumberSuffix = indivNumberSuffix;
        this.newFeatureIdentifier = newFeatureIdentifier;
        this.newFeatureVersion = newFeatureVersion;
    }

    public int getMajorNumber() {
        return majorNumber;
    }

    public int getMinorNumber() {
        return minorNumber;
    }

    public int getIndivNumber() {
        return indivNumber;
    }

    public String getIndivNumberSuffix() {
        return indivNumberSuffix;
    }

    public String getNewFeatureIdentifier() {
        return newFeatureIdentifier;
    }

    public Integer getNewFeatureVersion() {
        return newFeatureVersion;
    }

    public BasicIosVersion toBasicIosVersion() {
        return new BasicIosVersion(majorNumber, minorNumber);
    }

    /**
     * @return Une représentation de la version ios sous une forme semblable à celui sous lequel elle a été créé.
     */
    @Override
    public String toString() {
        // Null parts print as empty text, so a parsed string round-trips. For example, "12.1(5c)"
        // prints back as "12.1(5c)" and "15.0(1)SE2" as "15.0(1)SE2".
        return String.format("%d.%d(%d%s)%s%s",
                majorNumber,
                minorNumber,
                indivNumber,
                indivNumberSuffix != null ? indivNumberSuffix : "",
                newFeatureIdentifier != null ? newFeatureIdentifier : "",
                newFeatureVersion != null ? newFeatureVersion.toString() : "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IosVersion)) return false;
        IosVersion iv = (IosVersion) o;
        return majorNumber == iv.majorNumber
                && minorNumber == iv.minorNumber
                && indivNumber == iv.indivNumber
                && Objects.equals(indivNumberSuffix, iv.indivNumberSuffix)
                && Objects.equals(newFeatureIdentifier, iv.newFeatureIdentifier)
                && Objects.equals(newFeatureVersion, iv.newFeatureVersion);
    }

    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, so equal versions always produce
        // equal hashes.
        return majorNumber ^ minorNumber ^ indivNumber ^ Objects.hashCode(indivNumberSuffix) ^ Objects.hashCode(newFeatureIdentifier) ^ Objects.hashCode(newFeatureVersion);
    }

    /**
     * Only major, minor and individual number are compared, so 12.2(45)SE3 and 12.2(45) compare as
     * 0 even though equals returns false. Sorted collections relying on compareTo will treat them
     * as the same element. A null argument throws IllegalArgumentException.
     */
    @Override
    public int compareTo(IosVersion o) {
        if (o == null) {
            throw new IllegalArgumentException("o is null");
        }
        int result = 0;
        // Each field yields -1, 0 or 1, and a later field is only consulted on a tie. For example,
        // 12.4(1) against 12.2(45) ties on 12, then returns 1 at the minor number.
        result = (majorNumber < o.majorNumber ? -1 : (majorNumber > o.majorNumber ? 1 : 0));
        if (result == 0) {
            result = (minorNumber < o.minorNumber ? -1 : (minorNumber > o.minorNumber ? 1 : 0));
        }
        if (result == 0) {
            result = (indivNumber < o.indivNumber ? -1 : (indivNumber > o.indivNumber ? 1 : 0));
        }
        return result;
    }

}
