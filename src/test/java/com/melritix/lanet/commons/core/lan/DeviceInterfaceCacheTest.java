/*
 * Tests that DeviceInterfaceCache drops stale name lookups and MAC entries when a device is added
 * again under new names or removed.
 */
package com.melritix.lanet.commons.core.lan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class DeviceInterfaceCacheTest {

    private static final DeviceSerial SERIAL = new DeviceSerial("A");

    @Test
    void oldNamesStopResolvingAfterRenameAndRemoval() {
        DeviceInterfaceCache cache = new DeviceInterfaceCache();
        cache.addDeviceEntries(SERIAL, "sys1", "host1", Collections.emptyList());
        // Adding the same serial with new system and host names retires the old ones: "sys1" stops
        // resolving while "host2" resolves to the serial.
        cache.addDeviceEntries(SERIAL, "sys2", "host2", Collections.emptyList());
        assertNull(cache.getDeviceSerialFromName("sys1"));
        assertEquals(SERIAL, cache.getDeviceSerialFromName("host2"));

        // Removal must also clear the names from the latest add.
        cache.removeDevice(SERIAL);
        assertNull(cache.getDeviceSerialFromName("host2"));
    }

    @Test
    void droppedDuplicateIfIndexEntryLeavesMacMapWithDevice() {
        DeviceInterfaceCache cache = new DeviceInterfaceCache();
        MacAddress first = new MacAddress(1);
        // Both entries use interface index 1 of the same device, each with its own MAC. Whichever
        // entry the cache keeps, removing the device must leave nothing under the first MAC.
        cache.addDeviceEntries(SERIAL, "sys", "host", Arrays.asList(
            new DeviceInterfaceEntry(SERIAL, 1, "a", first), new DeviceInterfaceEntry(SERIAL, 1, "b", new MacAddress(2))));
        cache.removeDevice(SERIAL);
        assertTrue(cache.getMacAddressDeviceInterfaceEntries(first).isEmpty());
    }
}
