/*
 * Checks that LicenseUtils saves contact details with only the required fields into the
 * application data directory and reads them back.
 */
package com.melritix.lanet.commons.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.io.FileManagement;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseUtilsContactInfoTest {

    @AfterEach
    void restoreAppDataDir() {
        // The data directory is set through a static call, so each test resets it to null
        // afterwards. This keeps later tests from using a deleted temporary directory.
        FileManagement.setAppDataDir(null);
    }

    @Test
    void contactInfoWithoutOptionalFieldsIsSavedAndLoaded(@TempDir Path dataDir) throws Exception {
        // The save and load below both go through this directory.
        FileManagement.setAppDataDir(dataDir.toFile());

        // Only the required fields, as the REST API's POST /legacyLicense/contact may send them.
        LicenseUtils.saveLicenseContactInformation(new LicenseContactInfo("Ada", "Lovelace", "ada@example.com", "Analytical Engines", null, null, null, null, null, null, null));

        LicenseContactInfo loaded = LicenseUtils.loadLicenseContactInformation();
        // The details are stored as contact.properties directly in the data directory.
        assertTrue(new File(dataDir.toFile(), "contact.properties").isFile());
        assertEquals("Ada", loaded.getFirstName());
        assertEquals("ada@example.com", loaded.getEmail());
        // A phone saved as null loads back as an empty string, not null.
        assertEquals("", loaded.getPhone());
    }
}
