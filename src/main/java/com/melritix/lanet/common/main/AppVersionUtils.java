/*
 * Compares application version strings for compatibility and derives release versions and git
 * commit hashes from them. Strings are split on hyphens: the part before the first hyphen is
 * parsed as a release version, and the text after the last one is treated as a commit hash. Two
 * versions whose hashes match count as compatible even if the rest differs. readVersionFromGit
 * produces the prefixed hash form, which the lax check accepts regardless of the other side.
 */
package com.melritix.lanet.common.main;

import com.melritix.commons.process.ProcessAccessUtils;
import com.melritix.lanet.commons.core.main.ReleaseVersion;
import com.melritix.lanet.commons.core.main.ReleaseVersionFormatException;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AppVersionUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Prepended to hashes read from git; the lax check treats any first version starting with it
     * as compatible.
     */
    private static final String DEV_ENVIRONMENT_PREFIX = "UNKNOWN-";

    private AppVersionUtils() {
    }

    public static boolean isAppVersionCompatibleStrict(String version1, String version2) {
        // A null first version counts as compatible with anything, which also keeps the lax
        // check's startsWith from seeing null.
        return version1 == null || version1.equals(version2) || isAppVersionHashCompatible(version1, version2);
    }

    public static boolean isAppVersionCompatibleLax(String version1, String version2) {
        return isAppVersionCompatibleStrict(version1, version2) || version1.startsWith(DEV_ENVIRONMENT_PREFIX);
    }

    /**
     * @param appVersionString full string returned by getVersionString of a VersionManager
     */
    public static ReleaseVersion createReleaseVersionFromAppVersionString(String appVersionString) {
        if (appVersionString == null) {
            return null;
        }

        // For 1.2.3-abc1234 the first component 1.2.3 is parsed; a string made only of hyphens
        // splits into an empty array, which the length check catches.
        String[] appVersionStringComponents = appVersionString.split("-");
        if (appVersionStringComponents.length >= 1) {
            String releaseVersionString = appVersionStringComponents[0];
            try {
                return ReleaseVersion.buildFromVersionString(releaseVersionString);
            } catch (ReleaseVersionFormatException | IllegalArgumentException e) {
                LOGGER.warn("Couldn't create ReleaseVersion from {}", appVersionString);
                return null;
            }
        }
        return null;
    }

    /**
     * @return A string representing the git short hash at HEAD if it can be read from a
     * list of available locations, null otherwise
     */
    public static String readVersionFromGit() {
        List<String> commandPaths = Arrays.asList(
                "git",
                "git.cmd",
                "git.exe",
                "C:\\Program Files (x86)\\Git\\cmd\\git"
        );

        for (String gitCmd : commandPaths) {
            try {
                // Returns on the first command that runs without throwing; %%h becomes the pretty
                // format %h, the commit hash abbreviated to seven characters.
                return DEV_ENVIRONMENT_PREFIX
                       + ProcessAccessUtils.execAndCapture(String.format("%s log --pretty=format:%%h -1 --abbrev=7", gitCmd));
            } catch (Exception e) {
                // A failure only moves on to the next candidate; null is returned once all have
                // failed.
                LOGGER.info("Unable to read version from git", e);
            }
        }
        return null;
    }

    private static boolean isAppVersionHashCompatible(String version1, String version2) {
        if (version1 != null && version2 != null) {
            String commitHash1 = parseHashCodeFromVersion(version1);
            String commitHash2 = parseHashCodeFromVersion(version2);
            // Blank or missing hashes never match, so two strings without a hyphen are compatible
            // only through plain equality.
            if (commitHash1 == null || commitHash2 == null ||
                commitHash1.trim().isEmpty() || commitHash2.trim().isEmpty()) {
                return false;
            } else {
                return commitHash1.equals(commitHash2);
            }
        } else {
            return false;
        }
    }

    /**
     * @param version String custom formatted as CommonVersionManager#getVersionString (e.g., &lt;appName&gt; &lt;version&gt;-&lt;gitCommit&gt;)
     * @return git commit string or {@code null} if {@code version} is not in expected format
     */
    private static String parseHashCodeFromVersion(String version) {
        if (version == null) {
            return null;
        }
        int lastDelimiterIndex = version.lastIndexOf('-');
        // For app 1.2.3-abc1234 this yields abc1234.
        return  lastDelimiterIndex == -1 ? null : version.substring(lastDelimiterIndex + 1).trim();
    }
}
