/*
 * Reads the version through AppVersionManagerImpl and checks that it yields a ReleaseVersion whose
 * version string starts the full version string. Extra text may therefore follow the release part
 * but not come before it; each failure message shows the raw version string.
 */
package com.melritix.lanet.common.main;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.main.ReleaseVersion;

import org.junit.jupiter.api.Test;

class AppVersionManagerImplTest {

    /** The build's version.properties gives the version /v1/version answers, as a release version. */
    @Test
    void theBuildsVersionIsAReleaseVersion() {
        AppVersionManagerImpl versionManager = new AppVersionManagerImpl();

        ReleaseVersion releaseVersion = versionManager.getReleaseVersion();

        assertNotNull(releaseVersion, versionManager.getVersionString());
        assertTrue(versionManager.getVersionString().startsWith(releaseVersion.asVersionString()), versionManager.getVersionString());
    }
}
