package com.melritix.lanet.common.main;

/**
 * Lanet Specific utility to get version details of the LAExpert application.
 */
public class LanetAppVersionUtils {

    /**
     * Creates Version string for UI. The heavy version string is split on '-' and only part 0 is returned by design.
     *
     * @return the correct version string
     */
    public static String createVersionString() {
        String versionString = new AppVersionManagerImpl().getVersionString();
        if (versionString == null) {
            return "Development Version";
        }
        // Only the text before the first dash is kept, e.g. "5.2.1-88-abc" becomes "5.2.1". A
        // string without a dash is returned whole.
        int dashIndex = versionString.indexOf("-");
        if (dashIndex < 0) {
            return versionString;
        }
        return versionString.substring(0, dashIndex);
    }
}
