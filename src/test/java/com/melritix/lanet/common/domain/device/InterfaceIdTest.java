/*
 * Puts two interface ids on one device into a TreeSet; their names differ only in letter case.
 * Both must be kept, so InterfaceId's ordering must compare names case-sensitively; a
 * case-insensitive comparison would treat them as equal and keep one.
 */
package com.melritix.lanet.common.domain.device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class InterfaceIdTest {

    @Test
    void sortedSetKeepsNamesThatDifferOnlyInCase() {
        DeviceSerial serial = new DeviceSerial("Device");
        TreeSet<InterfaceId> ids = new TreeSet<>(Arrays.asList(new InterfaceId(serial, "Gi0/1"), new InterfaceId(serial, "gi0/1")));

        assertEquals(2, ids.size());
    }
}
