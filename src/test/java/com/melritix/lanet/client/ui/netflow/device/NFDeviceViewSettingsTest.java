/*
 * Checks that NFDeviceViewSettings still accepts and returns table column settings after a Java
 * serialization round trip. A fresh instance is written to a byte array and read back. A list is
 * then stored under the key "Device" and fetched again, so any state that deserialization leaves
 * unset would show up as an exception or a different result.
 */
package com.melritix.lanet.client.ui.netflow.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.netflow.util.NFResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NFDeviceViewSettingsTest {

    @Test
    void tableColumnSettingsUsableAfterDeserialization() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(NFDeviceViewSettings.newInstance());
        }
        final NFDeviceViewSettings settings;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            settings = (NFDeviceViewSettings) in.readObject();
        }

        final List<NFResources.NetflowTableColumnSettings> columns = new ArrayList<>();
        settings.setTableColumnSettingsList("Device", columns);
        // assertEquals on lists uses List.equals, so an equal empty list passes whether or not the
        // same instance comes back.
        assertEquals(columns, settings.getTableColumnSettingsList("Device"));
    }
}
