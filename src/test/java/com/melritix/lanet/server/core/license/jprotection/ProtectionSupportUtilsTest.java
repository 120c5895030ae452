/*
 * Checks that the cloud licence migration moves a key file from license/6.0 under the shared
 * directory into the folder LicenseUtils reports as current, leaving nothing at the old path.
 */
package com.melritix.lanet.server.core.license.jprotection;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.license.LicenseUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtectionSupportUtilsTest {

    /** Runs on every server start: a cloud licence left in the 6.0 folder moves to the current folder. */
    @Test
    void cloudLicenseMovesOutOfThe60Folder(@TempDir File sharedDir) throws Exception {
        // Builds the path sharedDir/license/6.0/cloud-license.key.
        File oldFile = new File(new File(new File(sharedDir, "license"), "6.0"), "cloud-license.key");
        Files.createDirectories(oldFile.getParentFile().toPath());
        // The content is arbitrary; only where the file ends up is checked.
        Files.write(oldFile.toPath(), new byte[] {1, 2, 3});

        ProtectionSupportUtils.handle60To61CloudLicenseFolderMigration(sharedDir);

        // The destination folder is taken from LicenseUtils, so the test follows whatever folder
        // name it returns.
        assertTrue(new File(LicenseUtils.getCloudLicenseFolderName(sharedDir), "cloud-license.key").isFile());
        assertFalse(oldFile.exists());
    }
}
