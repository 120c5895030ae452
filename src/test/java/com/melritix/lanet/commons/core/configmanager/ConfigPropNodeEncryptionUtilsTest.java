/*
 * Checks string encryption for config values. A temporary directory shared by the whole class
 * stands in for the application data directory, so the key file is created there.
 */
package com.melritix.lanet.commons.core.configmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.io.FileManagement;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPropNodeEncryptionUtilsTest {

    @TempDir
    static Path appDataDir;

    @BeforeAll
    static void useTemporaryAppDataDir() {
        // This runs once before any test, so the first encryptString already uses the temporary
        // directory for config.key.
        FileManagement.setAppDataDir(appDataDir.toFile());
    }

    @Test
    void encryptedSecretReadsBackButIsNotStoredInPlain() {
        String encrypted = ConfigPropNodeEncryptionUtils.encryptString("s3cret pässword");

        // Checks the "enc1:" prefix, that the plain text is not visible, that two encryptions of
        // one string differ, and that a string with a non-ASCII character comes back exactly. It
        // also checks that the key file now exists and that null maps to null.
        assertTrue(encrypted.startsWith("enc1:"));
        assertTrue(!encrypted.contains("s3cret"));
        assertNotEquals(encrypted, ConfigPropNodeEncryptionUtils.encryptString("s3cret pässword"));
        assertEquals("s3cret pässword", ConfigPropNodeEncryptionUtils.decryptString(encrypted));
        assertTrue(new File(appDataDir.toFile(), "config.key").isFile());
        assertNull(ConfigPropNodeEncryptionUtils.encryptString(null));
    }

    @Test
    void alteredOrForeignTextIsRejected() {
        String encrypted = ConfigPropNodeEncryptionUtils.encryptString("password");
        char last = encrypted.charAt(encrypted.length() - 3);
        // Replaces only the third character from the end and keeps the length and the last two
        // characters. For "enc1:abcde" it keeps "enc1:ab", puts A or B (whichever differs) in
        // place of 'c', and appends "de".
        String altered = encrypted.substring(0, encrypted.length() - 3) + (last == 'A' ? 'B' : 'A') + encrypted.substring(encrypted.length() - 2);

        assertThrows(IllegalArgumentException.class, () -> ConfigPropNodeEncryptionUtils.decryptString(altered));
        // Text without the encrypted form is refused too, rather than being passed back as it is.
        assertThrows(IllegalArgumentException.class, () -> ConfigPropNodeEncryptionUtils.decryptString("password"));
    }
}
