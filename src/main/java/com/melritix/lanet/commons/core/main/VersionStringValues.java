package com.melritix.lanet.commons.core.main;

import com.melritix.commons.util.ValidationUtils;

/**
 * The state of an enterprise version string.  In addition to the version, this version string contains the build date and commit ID.
 */
public class VersionStringValues {

    private final String productVersion;
    private final String buildDate;
    private final String commitId;

    /**
     * A null string leaves all three fields empty. The values are split on "-" and each part is
     * trimmed.
     */
    public VersionStringValues(String versionString) {
        String productVersion = "";
        String buildDate = "";
        String commitId = "";

        if (versionString != null) {
            String[] parts = versionString.split("-");
            switch (parts.length) {
                case 0:
                    break;
                case 1:
                    productVersion = parts[0].trim();
                    break;
                case 2:
                    productVersion = parts[0].trim();
                    commitId = parts[1].trim();
                    break;
                default:
                    // more than 2 parts
                    productVersion = parts[0].trim();
                    buildDate = parts[1].trim();
                    commitId = parts[2].trim();
                    break;
            }

            // These assignments set the final values. Part 0 is the product version; with two parts,
            // part 1 is the commit ID, otherwise part 1 is the build date and part 2 the commit ID.
            // Missing parts stay empty, and parts after the
            // third are ignored. A string made only of dashes splits into no parts.
            if (parts.length > 0) {
                productVersion = parts[0].trim();
            } else {
                productVersion = "";
            }

            if (parts.length > 2) {
                buildDate = parts[1].trim();
            } else {
                buildDate = "";
            }

            if (parts.length > 2) {
                commitId = parts[2].trim();
            } else {
                commitId = parts.length == 2 ? parts[1].trim() : "";
            }
        }

        this.productVersion = productVersion;
        this.buildDate = buildDate;
        this.commitId = commitId;
    }

    /**
     * All three values must be non-null and are stored trimmed.
     */
    public VersionStringValues(String productVersion, String buildDate, String commitId) {
        ValidationUtils.checkNull(productVersion);
        ValidationUtils.checkNull(buildDate);
        ValidationUtils.checkNull(commitId);

        this.productVersion = productVersion.trim();
        this.buildDate = buildDate.trim();
        this.commitId = commitId.trim();
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public String getCommitId() {
        return commitId;
    }
}
