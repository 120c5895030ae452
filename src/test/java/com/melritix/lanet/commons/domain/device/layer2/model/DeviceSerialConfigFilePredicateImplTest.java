/*
 * Checks that a device config file containing bytes that are not valid UTF-8 makes the predicate
 * reject a serial that the file does list.
 */
package com.melritix.lanet.commons.domain.device.layer2.model;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceSerialConfigFilePredicateImplTest {

    @TempDir
    Path dir;

    @Test
    void configFileWithNonUtf8BytesMakesNoDeviceEligible() throws Exception {
        File configFile = dir.resolve("devices.txt").toFile();
        // Line ABC is valid, but 0xC3 followed by 0x28 is not a valid UTF-8 sequence.
        Files.write(configFile.toPath(), new byte[] { 'A', 'B', 'C', '\n', (byte) 0xC3, (byte) 0x28, '\n' });

        DeviceSerialConfigFilePredicateImpl predicate = new DeviceSerialConfigFilePredicateImpl(configFile);

        assertFalse(predicate.test(new DeviceSerial("ABC")));
    }
}
