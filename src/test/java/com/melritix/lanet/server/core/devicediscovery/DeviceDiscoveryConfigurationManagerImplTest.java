/*
 * Builds a fake install directory under a temp folder and creates the discovery configuration
 * manager over FileLocationsImpl with separate data, shared and install directories. It then
 * checks what the manager copies into the data directory during construction. The first test
 * installs the three shipped files from the test classpath and expects no configuration error, no
 * advisories and non-empty copies. The second places one vendor file in a subfolder and expects it
 * copied with that subfolder.
 */
package com.melritix.lanet.server.core.devicediscovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.service.FileLocationsImpl;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceDiscoveryConfigurationManagerImplTest {

    /**
     * These paths are relative to device-discovery-config and are used both to read the classpath
     * copies and to find the copies in the data directory.
     */
    private static final String[] SHIPPED_FILES = {"config/defaults.cfg", "config/userConfig.cfg", "static/ianaiftypes"};

    @TempDir
    Path tempDir;

    /**
     * The shipped discovery settings, set up in the install directory as the README does, are
     * copied into the data directory at start without an error.
     */
    @Test
    void shippedConfigurationLoadsAtStart() throws Exception {
        final Path resourceDir = tempDir.resolve("install");
        // The vendor folder is created even though no vendor file is placed in it.
        Files.createDirectories(resourceDir.resolve("device-discovery-config/vendor"));
        for (String name : SHIPPED_FILES) {
            final Path file = resourceDir.resolve("device-discovery-config/" + name);
            Files.createDirectories(file.getParent());
            // getResourceAsStream returns null for a missing resource, so a shipped file absent
            // from the test classpath makes Files.copy throw.
            try (InputStream in = getClass().getResourceAsStream("/device-discovery-config/" + name)) {
                Files.copy(in, file);
            }
        }
        final File dataDir = Files.createDirectories(tempDir.resolve("data")).toFile();

        // The arguments are, in order, the data, shared and install directories; the constructor
        // alone does the copying.
        final DeviceDiscoveryConfigurationManagerImpl manager = new DeviceDiscoveryConfigurationManagerImpl(
                new FileLocationsImpl(dataDir, tempDir.resolve("shared").toFile(), resourceDir.toFile()));

        assertFalse(manager.hasConfigurationError());
        assertEquals(Collections.emptyList(), manager.getAllAdvisories());
        // The files the server hands on to its nodes.
        for (String name : SHIPPED_FILES) {
            assertTrue(new File(dataDir, "device-discovery-config/" + name).length() > 0, name);
        }
    }

    /**
     * A vendor subfolder in the install directory is copied into the data directory at start.
     */
    @Test
    void vendorSubfolderIsCopiedAtStart() throws Exception {
        final Path resourceDir = tempDir.resolve("install");
        final Path vendorFile = resourceDir.resolve("device-discovery-config/vendor/acme/acme.txt");
        Files.createDirectories(vendorFile.getParent());
        // No shipped files exist in this test, and static and config are only empty folders beside
        // the vendor file.
        Files.createDirectories(resourceDir.resolve("device-discovery-config/static"));
        Files.createDirectories(resourceDir.resolve("device-discovery-config/config"));
        Files.write(vendorFile, "acme".getBytes());
        final File dataDir = Files.createDirectories(tempDir.resolve("data")).toFile();

        new DeviceDiscoveryConfigurationManagerImpl(
                new FileLocationsImpl(dataDir, tempDir.resolve("shared").toFile(), resourceDir.toFile()));

        // The file must arrive under the same vendor/acme path inside the data directory.
        assertTrue(new File(dataDir, "device-discovery-config/vendor/acme/acme.txt").exists());
    }
}
