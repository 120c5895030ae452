/*
 * Represents an iOS version reduced to a major and minor number, built directly or by parsing a
 * "major.minor" string, and ordered numerically by major and then by minor. Instances widen to a
 * full IosVersion with patch 0 and the remaining fields null. Equality, hashing and comparison all
 * use only the two numbers.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.ex.ParseException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Basic iOS version. Only contains version major and minor numbers.
 */
@Immutable
public final class BasicIosVersion implements Comparable<BasicIosVersion> {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The \A and \z anchors together with matches() require the whole string to be two digit runs
     * joined by one dot, so "14.2" passes while "14.2.1", "14" or "v14.2" fail.
     */
    private static final Pattern PATTERN = Pattern.compile("\\A(\\d+)\\.(\\d+)\\z");

    private final int majorNumber;
    private final int minorNumber;

    /**
     * Parses the given string as a basic iOS version string.
     */
    public static BasicIosVersion parse(String versionString) throws ParseException {
        Matcher matcher = PATTERN.matcher(versionString);
        if (!matcher.matches()) {
            throw new ParseException("not a valid basic ios version string: " + versionString);
        }
        // The digit groups ensure parseInt sees only digits, but a run too large for an int, such
        // as "99999999999.0", throws NumberFormatException rather than ParseException.
        int major = Integer.parseInt(matcher.group(1));
        int minor = Integer.parseInt(matcher.group(2));
        return new BasicIosVersion(major, minor);
    }

    public BasicIosVersion(int majorNumber, int minorNumber) {
        this.majorNumber = majorNumber;
        this.minorNumber = minorNumber;
    }

    public int getMajorNumber() {
        return majorNumber;
    }

    public int getMinorNumber() {
        return minorNumber;
    }

    public IosVersion toIosVersion() {
        return new IosVersion(majorNumber, minorNumber, 0, null, null, null);
    }

    @Override
    public String toString() {
        return String.format("%d.%d", majorNumber, minorNumber);
    }

    @Override
    public boolean equals(Object anObject) {
        if (this == anObject) {
            return true;
        }
        if (!(anObject instanceof BasicIosVersion)) {
            return false;
        }
        BasicIosVersion other = (BasicIosVersion)anObject;
        return majorNumber == other.majorNumber
            && minorNumber == other.minorNumber;
    }

    @Override
    public int hashCode() {
        // XOR keeps the hash consistent with equals, though swapped pairs such as 1.2 and 2.1
        // share a hash.
        return majorNumber ^ minorNumber;
    }

    @Override
    public int compareTo(BasicIosVersion o) {
        if (o == null) {
            throw new IllegalArgumentException("o is null");
        }

        int result;

        // Explicit comparisons rather than subtraction avoid int overflow for extreme values;
        // comparing 10.3 with 9.9 returns 1 from this major step alone.
        result = (majorNumber < o.majorNumber) ? -1 : ((majorNumber > o.majorNumber) ? 1 : 0);
        if (result == 0) {
            result = (minorNumber < o.minorNumber) ? -1 : ((minorNumber > o.minorNumber) ? 1 : 0);
        }

        return result;
    }
}
