/*
 * Predefined ReleaseVersion instances for specific releases, shared as static finals so callers
 * can compare against them, for example with isGreaterThanOrEqual(LIVENX_7_2_0), instead of
 * building versions themselves.
 */
package com.melritix.lanet.commons.core.main;

/**
 * Because ReleaseVersion is immutable and compares by value, a parsed 7.2.0 equals LIVENX_7_2_0.
 */
public final class ReleaseVersionConstants {
    public static final ReleaseVersion LIVENX_6_2_0 = new ReleaseVersion(6,2,0);
    public static final ReleaseVersion LIVENX_7_0_0 = new ReleaseVersion(7,0,0);
    public static final ReleaseVersion LIVENX_7_1_0 = new ReleaseVersion(7,1,0);
    public static final ReleaseVersion LIVENX_7_2_0 = new ReleaseVersion(7,2,0);
    public static final ReleaseVersion LIVENX_7_3_0 = new ReleaseVersion(7,3,0);
    public static final ReleaseVersion LIVENX_8_0_0 = new ReleaseVersion(8,0,0);
    public static final ReleaseVersion LIVENX_8_1_0 = new ReleaseVersion(8,1,0);
    public static final ReleaseVersion LIVENX_9_3_0 = new ReleaseVersion(9,3,0);
    public static final ReleaseVersion LIVENX_9_4_0 = new ReleaseVersion(9,4,0);
    public static final ReleaseVersion LIVENX_9_5_0 = new ReleaseVersion(9,5,0);

}
