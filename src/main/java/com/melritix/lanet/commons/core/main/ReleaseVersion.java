/*
 * Holds a three-part numeric version as major, minor and patch ints that never change after
 * construction, and orders versions by major first, then minor, then patch. Instances come either
 * from the constructor or from buildFromVersionString, which splits a dotted string into exactly
 * three integers and hands them to the constructor, so both paths share the same per-component
 * checks. The isGreaterThan family all derive from compareTo, and equals and hashCode use the same
 * three fields, so equal versions compare as 0.
 */
package com.melritix.lanet.commons.core.main;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Representation of a Live Nx release version, follows the format: major.minor.patch
 * <br>
 * Immutable.
 */
@Immutable
public final class ReleaseVersion implements Serializable, Comparable<ReleaseVersion> {

    private static final long serialVersionUID = 1L;

    private final int majorVersion;
    private final int minorVersion;
    private final int patchVersion;

    /**
     * Each component goes through ValidationUtils.checkNegative before assignment; the parse
     * method documents that a negative number yields IllegalArgumentException.
     */
    public ReleaseVersion(int majorVersion, int minorVersion, int patchVersion) {
        ValidationUtils.checkNegative(majorVersion);
        ValidationUtils.checkNegative(minorVersion);
        ValidationUtils.checkNegative(patchVersion);

        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.patchVersion = patchVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ReleaseVersion that = (ReleaseVersion) o;
        return majorVersion == that.majorVersion && minorVersion == that.minorVersion && patchVersion == that.patchVersion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(majorVersion, minorVersion, patchVersion);
    }

    @Override
    public int compareTo(ReleaseVersion o) {
        // A null argument goes to ValidationUtils.checkNull before any field access, and the
        // comparison helpers below pass their argument here, so they get the same null handling.
        ValidationUtils.checkNull(o);

        // Returns the difference of the first component that differs, so only the sign matters:
        // 7.1.0 against 7.3.0 gives 1 - 3 = -2, and 8.0.0 against 7.3.0 gives 1.
        if (majorVersion != o.majorVersion) {
            return majorVersion - o.majorVersion;
        }
        if (minorVersion != o.minorVersion) {
            return minorVersion - o.minorVersion;
        }
        if (patchVersion != o.patchVersion) {
            return patchVersion - o.patchVersion;
        }

        return 0;
    }

    /**
     * Produces the dotted form that buildFromVersionString accepts, such as 9.4.0, so the two
     * round-trip; toString gives a labelled debug form instead.
     */
    public String asVersionString() {
        return majorVersion + "." + minorVersion + "." + patchVersion;
    }

    @Override
    public String toString() {
        return "ReleaseVersion{" +
                "majorVersion=" + majorVersion +
                ", minorVersion=" + minorVersion +
                ", patchVersion=" + patchVersion +
                '}';
    }

    public boolean isGreaterThan(ReleaseVersion o) {
        return this.compareTo(o) > 0;
    }

    public boolean isGreaterThanOrEqual(ReleaseVersion o) {
        // Calls compareTo up to twice and is equivalent to compareTo(o) >= 0.
        return this.isGreaterThan(o) || this.compareTo(o) == 0;
    }

    public boolean isLessThan(ReleaseVersion o) {
        return this.compareTo(o) < 0;
    }

    public boolean isLessThanOrEqual(ReleaseVersion o) {
        return this.isLessThan(o) || this.compareTo(o) == 0;
    }

    /**
     *
     * @param releaseVersionString the string in the format: [major version num].[minor version num].[patch version num]
     * @throws ReleaseVersionFormatException if {@code releaseVersionString} is not in an acceptable format.
     * @throws IllegalArgumentException if {@code releaseVersionString} has a negative number in it.
     * @return a new instance of {@link ReleaseVersion}
     */
    public static ReleaseVersion buildFromVersionString(String releaseVersionString) throws ReleaseVersionFormatException, IllegalArgumentException {
        ValidationUtils.checkNull(releaseVersionString);
        // The argument to split is a regex, so the dot is escaped. Trailing empty parts are
        // dropped, so 7.1. yields two parts and is rejected here, while 7..1 keeps an empty middle
        // part that fails parsing below.
        String[] versionStringComponents = releaseVersionString.split("\\.");
        if (versionStringComponents.length != 3) {
            throw new ReleaseVersionFormatException("Illegal version string format. Must be three numbers");
        }
        int majorVersion;
        int minorVersion;
        int patchVersion;
        // Integer.parseInt accepts a leading sign, so +7.1.0 parses, and -1.0.0 parses to -1 and
        // is left to the constructor's checks; spaces or values beyond int range raise
        // NumberFormatException, reported as a format error.
        try {
            majorVersion = Integer.parseInt(versionStringComponents[0]);
            minorVersion = Integer.parseInt(versionStringComponents[1]);
            patchVersion = Integer.parseInt(versionStringComponents[2]);
        } catch (NumberFormatException e) {
            throw new ReleaseVersionFormatException("Illegal version string format. Not a number");
        }

        return new ReleaseVersion(majorVersion, minorVersion, patchVersion);
    }
}
