/*
 * Lists the known configuration-backup format versions, each paired with the exact label string
 * stored for it, and maps a stored label back to its constant.
 */
package com.melritix.lanet.server.management.backup;

import com.melritix.commons.util.ValidationUtils;

public enum ConfigBackupVersions {

    VERSION_2_1_AND_EARLIER("LiveAction-2.1_and_earlier"),

    VERSION_2_2("2.2"),

    // current version
    VERSION_2_3("2.3");

    // extension of version file
    public static final String EXTENSION = ".version";

    // current config version
    public static final ConfigBackupVersions CURRENT = VERSION_2_3;

    private final String versionName;

    ConfigBackupVersions(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Scans the constants in declaration order and returns the first whose label equals the
     * argument exactly and case-sensitively. An unknown label, including one that differs only in
     * case or surrounding whitespace, ends in IllegalArgumentException.
     */
    public static ConfigBackupVersions getVersionFromDisplayName(String displayName) {
        ValidationUtils.checkNull(displayName);

        for (ConfigBackupVersions backupVersion : ConfigBackupVersions.values()) {
            if (backupVersion.getVersionName().equals(displayName)) {
                return backupVersion;
            }
        }

        throw new IllegalArgumentException("No version for: " + displayName);
    }
}
