/*
 * Drives the multi-device update panel through the steps it takes before export: fill its device
 * table, save the update commands, and build the result map. It then writes the report to a
 * temporary file and reads it back as UTF-8 to check its text.
 */
package com.melritix.lanet.client.ui.wizard.page;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.discovery.model.ConfigProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The exported update report keeps a failed device's whole message and writes no result for a
 * device that did not complete. Runs headless.
 */
class MultiDeviceUpdateCommandPanelTest {

    @Test
    void reportKeepsFailureMessageAndSkipsDevicesWithoutResult(@TempDir File dir) throws Exception {
        // A device whose update completed but is flagged as not successful, with the message
        // "Timed out."; the expected report line joins the panel's own prefix with that message.
        DeviceModel failed = DeviceModel.buildModelCiscoAdd(new Ipv4Address("10.0.0.1"));
        failed.setConfigProperties(failed.getConfigProperties()
                .withConfigState(ConfigProperties.ConfigureState.UPDATE_COMPLETED)
                .withStatusFlag(ConfigProperties.ConfigStatusFlag.UPDATE_SUCCESSFUL, false)
                .withConfigMessages("Timed out."));
        // Left in its initial state, so this device has no update result to report.
        DeviceModel notStarted = DeviceModel.buildModelCiscoAdd(new Ipv4Address("10.0.0.2"));

        MultiDeviceUpdateCommandPanel panel = new MultiDeviceUpdateCommandPanel(null);
        // The calls run in export order: table, then commands, then result map, then save.
        panel.setupDeviceTable(Arrays.asList(failed, notStarted));
        panel.saveUpdateCommands();
        panel.populateResultMap();
        File file = new File(dir, "report.txt");
        panel.saveData(file);

        String report = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("Unable to update device. Timed out.\n"), report);
        // No literal "null" in the report means the device without a result added no line built
        // from a missing value.
        assertFalse(report.contains("null"), report);
    }
}
