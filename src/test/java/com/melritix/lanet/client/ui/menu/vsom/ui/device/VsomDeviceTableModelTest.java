/*
 * Checks the CSV export of the device table for a device name that contains both a comma and
 * double quotes.
 */
package com.melritix.lanet.client.ui.menu.vsom.ui.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.vsom.support.VsomDevice;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VsomDeviceTableModelTest {

    /** A name with a comma and a double quote stays one CSV field, its quote doubled. */
    @Test
    void exportEscapesQuotesInQuotedNames(@TempDir File dir) throws Exception {
        VsomDeviceTableModel model = new VsomDeviceTableModel();
        model.setData(Collections.singletonList(new VsomDevice("10.0.0.1", "Lobby, \"East\"",
                Collections.singletonList("10.0.0.2"), VsomDevice.Type.CAMERA, null, "node1")));
        File file = new File(dir, "devices.csv");
        // The export is passed null as its first argument; the row checked below is at index 1,
        // after the header row.
        model.saveData(null, file);

        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        assertEquals("10.0.0.2,\"Lobby, \"\"East\"\"\",node1", lines.get(1));
    }
}
